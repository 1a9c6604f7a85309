/*
 * Keeps the themes table in step with theme records, keyed by name. save is the entry point for
 * incoming data: it looks up the name, then either updates the row with carried-over flags or
 * inserts a new one, and decides needReDownload and the new marker on the way. Each database
 * method takes a counted reference and releases it in finally, and logs a failed query or write
 * instead of throwing.
 */
package com.evrarel.fancytext.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.bean.ThemeData
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.frame.util.Logger

class ThemeDao(fancyDBUtil: FancyDBUtil) : BaseDao<ThemeData>(fancyDBUtil) {

    @Synchronized
    fun save(data: ThemeData?) {
        if (data == null) {
            return
        }
        if (TextUtils.isEmpty(data.name)) {
            return
        }

        val name = data.name?: return
        // queryByName takes and releases its own reference before update or insert takes another.
        val queryInfo = queryByName(name)

        if (queryInfo != null) {
            Logger.info("queryInfo " + data.name + " == " + queryInfo + "  updateInfo " + data.name)
            //更新数据的时候，判断是否需要重新下载
            val versionChanged = queryInfo.version != data.version
            // The flag is sticky: once stored as true it stays true here, and otherwise it becomes
            // true only when the version string differs. For example, a stored version "1" with
            // false and an incoming version "2" gives true.
            data.needReDownload = queryInfo.needReDownload || versionChanged

            //发布时间较新时：版本号没变沿用本地的NEW标记，版本号变化则按发布时间重新判断
            val createTime = data.createTime
            // Traced: a missing or not-recent createTime gives false. A recent createTime with a
            // changed version gives true. A recent one with the same version keeps the stored
            // flag, so a stored false stays false.
            val newBool = if (createTime != null && AppUtils.isWithinDays(createTime))
                if (versionChanged)
                    if (createTime == null) false else AppUtils.isWithinDays(createTime)
                else
                    queryInfo.new
            else false
            data.new = newBool

            update(data)
        } else {
            Logger.info("queryInfo " + data.name + " == " + queryInfo + "  insertInfo " + data.name)
            //Classic主题不需要重新下载
            if ("Classic" != data.name) {
                data.needReDownload = true
            }
            insert(data)
        }
    }


    @Synchronized
    fun deleteByName(name: String) {
        val database = getDatabase()
        try {
            database!!.delete(getTableName(), nameWhere(), arrayOf(name))
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    fun queryByName(name: String): ThemeData? {
        if (TextUtils.isEmpty(name)) {
            return null
        }

        val database = getDatabase()
        var cursor: Cursor? = null
        var skin: ThemeData? = null
        try {
            cursor = database?.query(getTableName(), null, nameWhere(), arrayOf(name), null, null, null)
            // Only the first row with this name is used.
            if (cursor!!.moveToFirst()) {
                skin = cursorToTheme(cursor)
            }
        } catch (e: Exception) {
            Logger.debug("queryInfo $name == Exception ${e.message}")
        } finally {
            if (cursor != null) {
                cursor.close()
            }
            closeDatabase()
        }
        return skin
    }

    /**
     * insert数据
     */
    @Synchronized
    fun insert(info: ThemeData) {
        if (TextUtils.isEmpty(info.name)) {
            return
        }

        val name = info.name?: return

        // name has no unique constraint, so deleting first makes a repeated insert replace the row
        // instead of adding a second one.
        deleteByName(name)

        //如果发布时间较新 就提示NEW标记
        val createTime = info.createTime
        // new is true only when createTime is present and AppUtils.isWithinDays accepts it.
        val newBool = if (createTime != null)
            if (createTime == null) false else AppUtils.isWithinDays(createTime)
        else
            false
        info.new = newBool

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
    fun queryAll(): ArrayList<ThemeData> {
        val database = getDatabase()
        var cursor: Cursor? = null

        val oldList = ArrayList<ThemeData>()

        try {
            // No filter or order is given, so this returns all themes in whatever order SQLite
            // yields them.
            cursor = database?.query(getTableName(), null, null, null, null, null, null)
            while (cursor!!.moveToNext()) {
                oldList.add(cursorToTheme(cursor))
            }
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
            closeDatabase()
        }

        return oldList
    }

    @Synchronized
    fun update(info: ThemeData) {
        if (TextUtils.isEmpty(info.name)) {
            return
        }

        val database = getDatabase()
        try {
            // Writes every column from the bean and matches on name; it does not recompute new or
            // needReDownload, which save sets beforehand.
            database!!.update(getTableName(), toContentValues(info), nameWhere(), arrayOf(info.name?: return))
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeDatabase()
        }
    }

    private fun cursorToTheme(cursor: Cursor): ThemeData {
        val name = cursor.getString(cursor.getColumnIndex("name"))
        val pic = cursor.getString(cursor.getColumnIndex("pic"))
        val download = cursor.getString(cursor.getColumnIndex("download"))
        val size = cursor.getString(cursor.getColumnIndex("size"))
        val version = cursor.getString(cursor.getColumnIndex("version"))
        val min_version = cursor.getString(cursor.getColumnIndex("min_version"))
        val needReDownloadStr = cursor.getString(cursor.getColumnIndex("need_re_download"))
        val createTime = cursor.getString(cursor.getColumnIndex("createTime"))
        val hot = cursor.getString(cursor.getColumnIndex("hot"))
        val newStr = cursor.getString(cursor.getColumnIndex("new"))
        // needReDownload is true for anything but the exact string "0", so a NULL column reads as
        // needing a download; new is true only for "1".
        return ThemeData(name, pic, download, size,
                version, min_version, createTime, hot, ("1" == newStr), ("0" != needReDownloadStr))
    }

    // name 作为参数绑定
    private fun nameWhere(): String {
        return "  name = ? "
    }

    private fun toContentValues(info: ThemeData): ContentValues {
        val values = ContentValues()

        values.put("name", info.name)
        values.put("pic", info.pic)
        values.put("download", info.download)
        values.put("size", info.size)
        values.put("version", info.version)
        values.put("min_version", info.min_version)
        // Flags are stored as "1" and "0" so cursorToTheme can read them back.
        values.put("need_re_download", if (info.needReDownload) "1" else "0")
        values.put("createTime", info.createTime)
        values.put("hot", info.hot)
        values.put("new", if (info.new) "1" else "0")

        return values
    }

    private fun getTableName(): String {
        return "themes"
    }
}
