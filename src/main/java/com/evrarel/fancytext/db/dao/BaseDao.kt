/*
 * Gives subclasses paired open and close calls that forward to FancyDBUtil's counted handle; each
 * open needs a matching close.
 */
package com.evrarel.fancytext.db.dao

import android.database.sqlite.SQLiteDatabase
import com.evrarel.fancytext.db.FancyDBUtil

abstract class BaseDao<T>(private val fancyDBUtil: FancyDBUtil) {
    @Synchronized
    protected fun getDatabase(): SQLiteDatabase? {
        return fancyDBUtil.openDatabase()
    }

    @Synchronized
    protected fun closeDatabase() {
        fancyDBUtil.closeDatabase()
    }
}
