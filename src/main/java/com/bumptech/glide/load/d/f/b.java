package com.bumptech.glide.load.d.f;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.d.a.p;
import com.bumptech.glide.util.i;

/**
 * Transcoder from Bitmap to BitmapDrawable. The Resources given at construction are kept and used
 * for every conversion.
 */
public class b implements e<Bitmap, BitmapDrawable> {
    private final Resources a;

    public b(@NonNull Resources resources) {
        this.a = i.a(resources);
    }

    @Override // com.bumptech.glide.load.d.f.e
    @Nullable
    public u<BitmapDrawable> a(@NonNull u<Bitmap> resource, @NonNull com.bumptech.glide.load.i options) {
        return p.a(this.a, resource);
    }
}
