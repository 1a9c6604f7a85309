/*
 * Binds one grid cell to an image given by path or URL and, on tap, saves the loaded image for
 * sharing. bindImage clears the held bitmap and starts a Glide bitmap load into the ImageView. The
 * load listener stores the result through setBitmap. onClick reads that bitmap, so a tap before
 * the load finishes, or after it fails, does nothing. The share target is the keyboard service's
 * current package name, or null when that package is this app's own.
 */
package com.evrarel.fancytext.keyboard.container.funpic.holder

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.glide.GlideHelper
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.util.ShareUtils

class DiyPathHolder(private var context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

    private val imageView: ImageView = view.findViewById(R.id.iv_diy_pic)
    private var imagePath: String? = null
    /**
     * Set only by the load listener. onClick needs it to be non-null.
     */
    private var bitmap: Bitmap? = null

    init {
        imageView.setOnClickListener(this)
    }

    fun setBitmap(bmp: Bitmap?) {
        bitmap = bmp
    }

    fun bindImage(imagePathOrUrl: String) {
        // A recycled holder drops the previous image's bitmap until this one has loaded.
        bitmap = null
        GlideHelper.with(FTApplication.application)
                .asBitmap()
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        // Returning false lets Glide carry on with its normal failure handling;
                        // bitmap stays null.
                        return false
                    }

                    // Keeps the loaded bitmap so that a click can share it
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        setBitmap(resource)
                        // Returning false lets Glide still display the bitmap in imageView.
                        return false
                    }
                })
                .load(imagePathOrUrl)
                .into(imageView)
        imagePath = imagePathOrUrl
    }

    override fun onClick(v: View?) {
        // Taps with no view, or before a bitmap is ready, are ignored.
        val id = v?.id?:return
        val image = bitmap?: return

        if (id == R.id.iv_diy_pic) {
            KeyboardHelper.setThemeInstalling(true)
            val ft = FTKeyboardService.getInstance()
            // If the service instance is null, this comparison is false, and the else branch then
            // also yields null.
            val packageName = if (ft?.currentPackageName == FTApplication.application.packageName)  {
                null
            } else {
                FTKeyboardService.getInstance()?.currentPackageName
            }
            ShareUtils.saveTempBitmap(packageName, image)
        }
    }

}
