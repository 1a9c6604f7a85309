/*
 * Stand-in for the support library's support-v13 InputConnectionCompat (support-v13 27.0.2 is not
 * served here). Only the members the app calls; it hands on to the framework (API 25+).
 */
package android.support.v13.view.inputmethod;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public final class InputConnectionCompat {

    public static final int INPUT_CONTENT_GRANT_READ_URI_PERMISSION =
            InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;

    private InputConnectionCompat() {}

    /** Commits the content to the editor; false where the platform or the editor can't take it. */
    public static boolean commitContent(InputConnection inputConnection, EditorInfo editorInfo,
            InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        // Below API 25 false; support library sends a private command.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || inputConnection == null) {
            return false;
        }
        return inputConnection.commitContent(inputContentInfo.info, flags, opts);
    }
}
