package com.evrarel.fancytext.ui.activity

import android.os.Bundle
import com.evrarel.fancytext.util2.AdLoader

/**
 * Asks for the permission whose request code comes in the extra getPermissionKey() and hands the
 * answer to AdLoader, which finishes this screen.
 */
class PermissionActivity : BaseActivity() {

    object ExtraKeys {
        @JvmStatic
        fun getPermissionKey(): String = "extra_permission_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen already has its request pending.
        if (savedInstanceState == null) {
            AdLoader.getInstance().requestPermission(this, intent.getIntExtra(ExtraKeys.getPermissionKey(), 0))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AdLoader.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
