/*
 * Stand-in for the support library's support-v13 EditorInfoCompat (support-v13 27.0.2 is not
 * served here). Only the member the app calls; it hands on to the framework (API 25+).
 */
package android.support.v13.view.inputmethod;

import android.os.Build;
import android.view.inputmethod.EditorInfo;

public final class EditorInfoCompat {

    private EditorInfoCompat() {}

    /** The MIME types the editor accepts through commitContent; empty when it takes none. */
    public static String[] getContentMimeTypes(EditorInfo editorInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && editorInfo.contentMimeTypes != null) {
            return editorInfo.contentMimeTypes;
        }
        // Below API 25 empty; library reads extras.
        return new String[0];
    }
}
