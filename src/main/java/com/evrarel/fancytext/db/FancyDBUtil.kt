/*
 * Shares one writable database handle among the DAOs through a reference count. Each DAO call
 * opens the database, does its work and closes it, and the file stays open while any call still
 * holds a reference.
 */
package com.evrarel.fancytext.db

import android.database.sqlite.SQLiteDatabase
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.db.dao.FunPicDao
import com.evrarel.fancytext.db.dao.ThemeDao
import java.util.concurrent.atomic.AtomicInteger

object FancyDBUtil {
    private val dbHelper = FancyDBHelper(FTApplication.application, "fancy.db")

    private var database: SQLiteDatabase? = null
    private val refCount = AtomicInteger()

    @Synchronized
    fun openDatabase(): SQLiteDatabase? {
        // The first opener after a full release opens the handle; later openers reuse it until the
        // count falls back to zero.
        if (refCount.incrementAndGet() == 1) {
            // Opening new database
            database = dbHelper.getWritableDatabase()
        }
        return database
    }

    @Synchronized
    fun closeDatabase() {
        if (refCount.decrementAndGet() == 0) {
            // Closing database
            database?.close()
        }
    }

    val themeDao: ThemeDao = ThemeDao(this)

    val funPicDao: FunPicDao = FunPicDao(this)
}
