/*
 * Stand-in for the support library's support-v13 InputContentInfoCompat (support-v13 27.0.2 is not
 * served here). Wraps the framework's InputContentInfo (API 25+).
 */
package android.support.v13.view.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {

    final InputContentInfo info;

    public InputContentInfoCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        // Needs API 25 or later in this stub, because it builds the framework InputContentInfo
        // directly; the support class also runs on older releases.
        info = new InputContentInfo(contentUri, description, linkUri);
    }
}
