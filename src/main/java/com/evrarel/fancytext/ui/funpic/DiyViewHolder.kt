/*
 * Displays one saved image file and reacts to taps on the image or on its share icon. bind loads
 * the picture and remembers the file. onClick then logs an event and either opens ShareDiyActivity
 * with the file path or shares the file. When KeyboardHelper reports the service ready, onClick
 * hides the keyboard window first and posts the action 500 ms later on the application handler;
 * otherwise the action runs at once.
 */
package com.evrarel.fancytext.ui.funpic

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.activity.ShareDiyActivity
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.ShareUtils
import java.io.File

class DiyViewHolder(
    private val activity: BaseActivity,
    view: View
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val shareView = itemView.findViewById<ImageView>(R.id.iv_share)!!
    private val diyPicView = itemView.findViewById<ImageView>(R.id.iv_diy_pic)!!
    /**
     * This stays null until bind runs, and until then clicks do nothing.
     */
    private var diyPic: File? = null


    init {
        shareView.setOnClickListener(this)
        diyPicView.setOnClickListener(this)
    }

    fun bind(diyPic: File) {
        ImageUtils.loadImage(diyPicView, diyPic.absolutePath)
        this.diyPic = diyPic
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_diy_pic -> {
                // The file is copied into a local here, so the delayed block below uses the file
                // bound at tap time, even if the holder is rebound to another row within the 500
                // ms.
                val file = diyPic?: return
                AppUtils.logEvent("DIY_点图")

                if (!KeyboardHelper.isServiceReady()) {
                    val sendIntent = Intent(activity, ShareDiyActivity::class.java)
                    sendIntent.putExtra("KEY_DIY_IMAGE_PATH", file.absolutePath)
                    activity.startActivity(sendIntent)
                    return
                }

                // If there is no service instance, the hide is skipped but the delay still
                // applies.
                FTKeyboardService.getInstance()?.hideWindow()

                // Open the share screen once the keyboard window has been hidden
                FTApplication.application.handler.postDelayed({
                    val sendIntent = Intent(activity, ShareDiyActivity::class.java)
                    sendIntent.putExtra("KEY_DIY_IMAGE_PATH", file.absolutePath)
                    activity.startActivity(sendIntent)
                }, 500)
            }
            R.id.iv_share -> {
                val file = diyPic?: return
                AppUtils.logEvent("DIY_分享图")

                if (!KeyboardHelper.isServiceReady()) {
                    ShareUtils.shareFile(null, file)
                    return
                }

                FTKeyboardService.getInstance()?.hideWindow()

                FTApplication.application.handler.postDelayed({
                    ShareUtils.shareFile(null, file)
                }, 500)

            }
        }

    }
}
