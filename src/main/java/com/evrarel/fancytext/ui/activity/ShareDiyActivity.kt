package com.evrarel.fancytext.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.evrarel.fancytext.R
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.ShareUtils
import java.io.File

/**
 * Shows one DIY picture, whose path comes in the extra "KEY_DIY_IMAGE_PATH", and shares the file.
 */
class ShareDiyActivity : BaseActivity(), View.OnClickListener {
    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_diy)
        imagePath = intent.getStringExtra("KEY_DIY_IMAGE_PATH")
        ImageUtils.loadImage(findViewById<ImageView>(R.id.iv_share_picture), imagePath)
        findViewById<View>(R.id.iv_back)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_share)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.tv_share -> imagePath?.let { ShareUtils.shareFile(null, File(it)) }
        }
    }
}
