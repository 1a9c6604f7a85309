package com.evrarel.fancytext.ui.view.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.evrarel.fancytext.R
import com.evrarel.widget.CustomDialog

/**
 * Tells why a permission is needed; confirm and cancel close it and go to the action listener.
 */
class PermissionDialog(activity: Activity) : CustomDialog(activity) {

    interface ActionListener {
        fun onConfirm()
        fun onCancel()
    }

    private var actionListener: ActionListener? = null

    init {
        cardView.findViewById<TextView>(R.id.custom_dialog_ok)!!.apply {
            setText(android.R.string.ok)
            visibility = View.VISIBLE
            setOnClickListener {
                dismiss()
                actionListener?.onConfirm()
            }
        }
        cardView.findViewById<TextView>(R.id.custom_dialog_cancel)!!.apply {
            setText(android.R.string.cancel)
            visibility = View.VISIBLE
            setOnClickListener {
                dismiss()
                actionListener?.onCancel()
            }
        }
    }

    fun setMessage(message: String): PermissionDialog {
        messageView.text = message
        messageView.visibility = View.VISIBLE
        return this
    }

    fun setActionListener(listener: ActionListener): PermissionDialog {
        actionListener = listener
        return this
    }
}
