/*
 * Hands an image file from the input method to the app being edited. commitContent inserts it into
 * the editor as a FileProvider content URI through the input connection; supportsMimeType tells
 * whether the editor accepts a type; shareFile sends the file with an ACTION_SEND intent instead.
 * commitContent and supportsMimeType first confirm through isInputPackageValid that the editor's
 * stated package belongs to the bound client.
 */
package com.evrarel.fancytext.share

import android.app.AppOpsManager
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.support.v13.view.inputmethod.EditorInfoCompat
import android.support.v13.view.inputmethod.InputConnectionCompat
import android.support.v13.view.inputmethod.InputContentInfoCompat
import android.support.v4.content.FileProvider
import android.view.inputmethod.EditorInfo
import java.io.File

/**
 * 输入内容分享
 */
object InputContentSharer {

    /**
     * Must match the authority of a FileProvider declared in the manifest, or getUriForFile fails.
     */
    val authority = "com.evrarel.fancytext.FileProvider"
    val mimeType = "image/png"
    val fileSuffix = "_fancy.png"

    private const val shareFileName = "share.png"

    /**
     * The mimeType parameter shadows the property of the same name and is the one the description
     * below uses.
     */
    fun commitContent(service: InputMethodService, mimeType: String, file: File) {
        // Returns silently when no editor is attached or the package check fails.
        val editorInfo = service.currentInputEditorInfo ?: return
        if (!isInputPackageValid(service, editorInfo)) return

        val uri = FileProvider.getUriForFile(service, authority, file)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // On API 25 and later devices, as an analog of Intent.FLAG_GRANT_READ_URI_PERMISSION,
            // you can specify InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION
            // to temporarily grant read access to the content URI
            InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION
        } else {
            // On API 24 and prior devices, we should manually grant temporary
            // read Uri permission to the target application.
            try {
                // A failed grant is ignored; the content is still committed, with flags 0.
                service.grantUriPermission(editorInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }catch (e: Exception) {

            }
            0
        }

        val description = ClipDescription("", arrayOf(mimeType))
        val inputContentInfoCompat = InputContentInfoCompat(uri, description, null)

        InputConnectionCompat.commitContent(
                service.currentInputConnection,
                editorInfo,
                inputContentInfoCompat,
                flags,
                null)
    }

    /**
     * From API 23 a non-null package name is enough; below that the name is checked against the
     * uid of the current input binding.
     */
    fun isInputPackageValid(service: InputMethodService, editorInfo: EditorInfo?): Boolean {
        if (editorInfo == null) return false
        val packageName = editorInfo.packageName ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later: accepted without further check
            return true
        }

        if (service.currentInputBinding == null) return false
        val uid = service.currentInputBinding.uid

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val appOpsManager = service.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            try {
                // checkPackage throws SecurityException when the package does not belong to the
                // uid, which turns into false.
                appOpsManager.checkPackage(uid, packageName)
                return true
            } catch (e: Exception) {
                return false
            }

        }

        // Before KitKat the name is searched for among all packages that share the uid.
        val packages = service.packageManager.getPackagesForUid(uid)!!
        for (uidPackage in packages) {
            if (packageName == uidPackage) return true
        }

        return false
    }

    fun supportsMimeType(
            service: InputMethodService,
            editorInfo: EditorInfo?,
            mimeType: String): Boolean {
        if (editorInfo == null) return false
        if (service.currentInputConnection == null) return false
        if (!isInputPackageValid(service, editorInfo)) return false

        val supportedMimeTypes = EditorInfoCompat.getContentMimeTypes(editorInfo)
        for (supportedMimeType in supportedMimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, supportedMimeType)) {
                return true
            }
        }
        return false
    }

    fun shareFile(service: InputMethodService, mimeType: String, file: File) {
        try {
            val uri = FileProvider.getUriForFile(service, authority, file)
            val intent = Intent(Intent.ACTION_SEND)
            // The intent targets the editor's own app with read and write access to the URI;
            // NEW_TASK is needed because a service has no activity task to start in.
            intent.`package` = service.currentInputEditorInfo.packageName
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.type = mimeType
            service.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
