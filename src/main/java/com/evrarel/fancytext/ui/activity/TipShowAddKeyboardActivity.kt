package com.evrarel.fancytext.ui.activity

import android.os.Bundle
import android.view.View
import com.evrarel.fancytext.R

/**
 * Hint shown over the input method settings, telling the user to switch this keyboard on. A tap
 * or back closes it.
 */
class TipShowAddKeyboardActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tip_show_add_keyboard)
        findViewById<View>(R.id.ll_tip_add_keyboard)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        finish()
    }
}
