/*
 * Reads and writes rows of the funpic table and converts between cursor rows and FunPicData beans,
 * with uuid as the lookup key. Each query and write gets the handle from getDatabase and releases
 * it in a finally block, so an exception inside it is logged and becomes an empty list, a null or
 * a skipped write. Insert replaces a row by deleting it first and sets the new flag from the
 * creation time. Paging excludes recommended rows, which queryRecommended returns separately.
 */
package com.evrarel.fancytext.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.frame.util.Logger

class FunPicDao(fancyDBUtil: FancyDBUtil) : BaseDao<FunPicData>(fancyDBUtil) {

    /**
     * cursor转bean
     *
     */
    private fun cursorToFunPic(cursor: Cursor): FunPicData {
        val uuid = cursor.getString(cursor.getColumnIndex("uuid"))
        val createTime = cursor.getString(cursor.getColumnIndex("createTime"))
        val themeName = cursor.getString(cursor.getColumnIndex("themeName"))
        val hot = cursor.getString(cursor.getColumnIndex("hot"))
        val download = cursor.getString(cursor.getColumnIndex("download"))
        // A NULL fav or isRecommend reads as "0", so callers never see null for these flags; any
        // value other than "1" in the new column reads as false.
        var fav: String? = cursor.getString(cursor.getColumnIndex("fav"))
        if (fav == null) {
            fav = "0"
        }
        val addFavTime = cursor.getString(cursor.getColumnIndex("AddFavTime"))
        var isRecommend: String? = cursor.getString(cursor.getColumnIndex("isRecommend"))
        if (isRecommend == null) {
            isRecommend = "0"
        }
        val newStr = cursor.getString(cursor.getColumnIndex("new"))
        return FunPicData(uuid, createTime, themeName, hot, download, fav, addFavTime, isRecommend, "1" == newStr)
    }

    /**
     * Writes every column, so update overwrites the whole row; new is stored as "1" or "0" to
     * match what cursorToFunPic reads.
     */
    private fun toContentValues(info: FunPicData): ContentValues {
        val values = ContentValues()

        values.put("uuid", info.uuid)
        values.put("createTime", info.createTime)
        values.put("themeName", info.themeName)
        values.put("hot", info.hot)
        values.put("download", info.download)
        values.put("fav", info.isFav)
        values.put("AddFavTime", info.addFavTime)
        values.put("isRecommend", info.isRecommend)
        values.put("new", if (info.new) "1" else "0")
        return values
    }

    // uuid 作为参数绑定
    private fun uuidWhere(): String {
        return "  uuid = ? "
    }

    private fun getTableName(): String {
        return "funpic"
    }

    /**
     * 查单页数据
     * @param page 页数值
     */
    @Synchronized
    fun queryPage(page: Int): ArrayList<FunPicData> {
        var cursor: Cursor? = null
        val database = getDatabase()

        val oldList = ArrayList<FunPicData>()

        val pagerSize = 10
        // Pages start at 1: for page 3, start is 20 and limit is "20,10", SQLite's offset,count
        // form, which gives rows 21 to 30. No orderBy is passed, so the rows come in whatever
        // order SQLite returns them.
        val start = (page - 1) * pagerSize
        val limit = start.toString() + "," + pagerSize
        try {
            // 过滤推荐数据; a NULL flag reads as "0", so it counts as not recommended
            val where = "isRecommend IS NULL OR isRecommend != '1'"
            cursor = database?.query(getTableName(), null, where, null, null, null, null, limit)
            // If the database is null, the !! throws, the catch logs it and an empty list comes
            // back.
            while (cursor!!.moveToNext()) {
                oldList.add(cursorToFunPic(cursor))
            }
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            cursor?.close()
            closeDatabase()
        }

        return oldList
    }

    @Synchronized
    fun insert(info: FunPicData) {
        if (TextUtils.isEmpty(info.uuid)) {
            return
        }
        val uuid = info.uuid?: return

        // uuid has no unique constraint, so deleting first keeps one row per uuid when the same
        // bean is saved again.
        deleteByUuid(uuid)

        val createTime = info.createTime
        if (createTime != null) {
            // new is recomputed here from createTime by AppUtils.isWithinDays, replacing whatever
            // the bean carried; a missing createTime means false.
            info.new = AppUtils.isWithinDays(createTime)
        } else {
            info.new = false
        }

        val database = getDatabase()
        try {
            database!!.insert(getTableName(), null, toContentValues(info))
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    fun deleteByUuid(uuid: String) {
        val database = getDatabase()
        try {
            database!!.delete(getTableName(), uuidWhere(), arrayOf(uuid))
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    fun queryByUuid(uuid: String): FunPicData? {
        // An empty uuid returns null without opening the database.
        if (TextUtils.isEmpty(uuid)) {
            return null
        }

        val database = getDatabase()
        var cursor: Cursor? = null
        var funPicData: FunPicData? = null
        try {
            cursor = database?.query(getTableName(), null, uuidWhere(), arrayOf(uuid), null, null, null)
            // Only the first matching row is read.
            if (cursor!!.moveToFirst()) {
                funPicData = cursorToFunPic(cursor)
            }
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
            closeDatabase()
        }

        return funPicData
    }


    @Synchronized
    fun update(info: FunPicData) {
        if (TextUtils.isEmpty(info.uuid)) {
            return
        }

        val database = getDatabase()
        try {
            // Unlike insert, update stores new as the bean has it and does not recompute it.
            database!!.update(getTableName(), toContentValues(info), uuidWhere(), arrayOf(info.uuid?: throw NullPointerException("uuid")))
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeDatabase()
        }
    }

    fun queryFavorites(): ArrayList<FunPicData> {
        var cursor: Cursor? = null
        val database = getDatabase()
        val oldList = ArrayList<FunPicData>()

        try {
            // Rows whose fav is NULL are left out, which matches cursorToFunPic reading NULL as
            // "0".
            val where = " fav = '1' "
            cursor = database?.query(getTableName(), null, where, null, null, null, null)
            while (cursor!!.moveToNext()) {
                oldList.add(cursorToFunPic(cursor))
            }
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            cursor?.close()
            closeDatabase()
        }

        return oldList
    }

    @Synchronized
    fun queryRecommended(): ArrayList<FunPicData> {
        var cursor: Cursor? = null
        val database = getDatabase()
        val oldList = ArrayList<FunPicData>()

        try {
            // Returns every recommended row without paging; these are exactly the rows queryPage
            // filters out.
            val where = " isRecommend = '1' "
            cursor = database?.query(getTableName(), null, where, null, null, null, null, null)
            while (cursor!!.moveToNext()) {
                oldList.add(cursorToFunPic(cursor))
            }
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            cursor?.close()
            closeDatabase()
        }

        return oldList
    }

}
