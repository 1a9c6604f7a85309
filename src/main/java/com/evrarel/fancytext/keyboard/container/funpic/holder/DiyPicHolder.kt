/*
 * Binds a grid cell to a picture file and shares that file when tapped. bindPic starts the image
 * load and remembers the file. onClick shares the file through ShareUtils when the keyboard
 * service's current package is this app, and otherwise through AppUtils. Unless the holder's
 * context is a BaseActivity, onClick then posts an AddRecentFunPicEvent on the default EventBus
 * with the file's absolute path.
 */
package com.evrarel.fancytext.keyboard.container.funpic.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.event.AddRecentFunPicEvent
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.ShareUtils

import java.io.File

import org.greenrobot.eventbus.EventBus

class DiyPicHolder(private var context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private val picView: ImageView = view.findViewById(R.id.iv_diy_pic)
    private var picFile:File? = null

    init {
        picView.setOnClickListener(this)
    }

    fun bindPic(diyPic: File) {
        ImageUtils.loadImage(picView, diyPic.absolutePath)
        picFile = diyPic
    }

    override fun onClick(v: View?) {
        val id = v?.id?:return
        // A tap before bindPic has run finds picFile null and does nothing.
        val pic = picFile?: return

        if (id == R.id.iv_diy_pic) {
            KeyboardHelper.setThemeInstalling(true)
            val ft = FTKeyboardService.getInstance()
            // A null service instance makes this comparison false, so AppUtils shares the file.
            if (ft?.currentPackageName == FTApplication.application.packageName) {
                ShareUtils.shareFile(null, pic)
            } else {
                AppUtils.shareFile(pic)
            }
            // The picture is only posted as recently used when not inside a BaseActivity
            if (context is BaseActivity) return
            if (!TextUtils.isEmpty(pic.absolutePath))
                EventBus.getDefault().post(AddRecentFunPicEvent(pic.absolutePath, true))
        }
    }

}
