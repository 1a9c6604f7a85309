package com.evrarel.fancytext.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrarel.fancytext.download.model.DownloadData;

/**
 * Bookkeeping of running downloads in the download_info table, one row per url.
 */
public class DownloadStore extends SQLiteOpenHelper {
    private static DownloadStore instance;

    public DownloadStore(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Version 2 is the table with the status column (see onUpgrade).
     */
    public static synchronized DownloadStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadStore(context.getApplicationContext(), "download.db", null, 2);
        }
        return instance;
    }

    private static ContentValues toContentValues(DownloadData data) {
        ContentValues values = new ContentValues();
        values.put("url", data.getUrl());
        values.put("path", data.getPath());
        values.put("name", data.getName());
        values.put("child_task_count", data.getChildTaskCount());
        values.put("current_length", data.getCurrentSize());
        values.put("total_length", data.getTotalSize());
        values.put("percentage", data.getPercentage());
        values.put("status", data.getStatus());
        values.put("last_modify", data.getLastModify());
        values.put("date", data.getDate());
        return values;
    }

    public void insert(DownloadData data) {
        getWritableDatabase().insert("download_info", null, toContentValues(data));
    }

    public void update(DownloadData data) {
        getWritableDatabase().update("download_info", toContentValues(data), "url = ?", new String[]{data.getUrl()});
    }

    public void delete(String url) {
        getWritableDatabase().delete("download_info", "url = ?", new String[]{url});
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
