package com.evrarel.fancytext.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // A fresh table already includes the status column, so onUpgrade only matters for older
        // databases.
        db.execSQL("create table download_info (id integer primary key autoincrement, url text, path text, name text, child_task_count integer, current_length integer, total_length integer, percentage real, status integer, last_modify text, date text)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 adds status. Upgrades from any other version change
        // nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table download_info add column status integer");
                return;
            default:
                return;
        }
    }
}
