package com.evrarel.fancytext.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.glide.GlideHelper
import com.evrarel.fancytext.util.ShareUtils

/**
 * Shows the fun picture passed in the extra "KEY_FUN_PIC_DATA" and shares it as an image.
 */
class ShareFunPicActivity : BaseActivity(), View.OnClickListener {
    // The loaded picture; null until Glide has delivered it, and sharing does nothing until then
    private var picture: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_fun_pic)
        val funPic = intent.getParcelableExtra<FunPicData>("KEY_FUN_PIC_DATA")
        GlideHelper.with(FTApplication.application)
                .asBitmap()
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(bmp: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        picture = bmp
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .load(funPic?.download)
                .into(findViewById<ImageView>(R.id.iv_share_picture)!!)
        findViewById<View>(R.id.iv_back)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_share)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.tv_share -> ShareUtils.saveTempBitmap(null, picture)
        }
    }
}
