package com.evrarel.fancytext.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Returns Glide's request manager for a context as a {@link GlideRequestManager}.
 */
public final class GlideHelper {

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // The cast holds only when Glide is set up to create GlideRequestManager instances.
        return (GlideRequestManager) Glide.with(context);
    }
}
