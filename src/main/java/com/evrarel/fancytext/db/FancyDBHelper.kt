/*
 * Defines the SQLite schema for the themes and funpic tables at schema version 2, and stores every
 * column as TEXT. A new database gets both tables from createSqls in onCreate. A database stored
 * at a lower version goes through onUpgrade instead, which adds columns to themes, creates funpic
 * and resets the current keyboard theme.
 */
package com.evrarel.fancytext.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evrarel.fancytext.keyboard.skin.ThemeSettings

class FancyDBHelper(context: Context, dataBaseDir: String) : SQLiteOpenHelper(context, dataBaseDir, null, 2) {


    override fun onCreate(db: SQLiteDatabase?) {
        for (createSql in createSqls) {
            db?.execSQL(createSql)
        }

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Adds createTime, hot and new to themes; the new-database definition in createSqls also
        // has these columns, and SQLite rejects ADD COLUMN for a column that already exists.
        db?.execSQL("Alter table themes add column "
                + "createTime" + " TEXT ")
        db?.execSQL("Alter table themes add column "
                + "hot" + " TEXT ")
        db?.execSQL("Alter table themes add column "
                + "new" + " TEXT ")

        //新增表
        db?.execSQL("CREATE TABLE IF NOT EXISTS funpic("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT"
                + ", createTime TEXT"
                + ", themeName TEXT "
                + ", hot TEXT"
                + ", download TEXT "
                + ",fav TEXT "
                + ",AddFavTime TEXT "
                + ",isRecommend TEXT "
                + ",new TEXT "
                + ")")

        //恢复默认主题
        ThemeSettings.setCurrentTheme("Classic")

    }

    companion object {

        /**
         * onCreate runs these statements in order, and IF NOT EXISTS leaves an existing table
         * untouched. The funpic statement matches the one in onUpgrade, so both paths give the
         * same funpic columns.
         */
        private val createSqls = arrayOf("CREATE TABLE IF NOT EXISTS themes("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "pic TEXT, "
                + "download TEXT "
                + ", size TEXT"
                + ", version TEXT"
                + ", min_version TEXT "
                + ",need_re_download TEXT "
                + ",createTime TEXT "
                + ",hot TEXT "
                + ",new TEXT "
                + ")",
                "CREATE TABLE IF NOT EXISTS funpic("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT"
                        + ", createTime TEXT"
                        + ", themeName TEXT "
                        + ", hot TEXT"
                        + ", download TEXT "
                        + ",fav TEXT "
                        + ",AddFavTime TEXT "
                        + ",isRecommend TEXT "
                        + ",new TEXT "
                        + ")")
    }
}
