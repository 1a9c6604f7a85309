package com.bumptech.glide.load.d.f;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.i;

import java.nio.ByteBuffer;

/**
 * Transcoder that produces a byte-array resource from the ByteBuffer the source resource exposes.
 */
public class d implements e<com.bumptech.glide.load.d.e.c, byte[]> {
    @Override // com.bumptech.glide.load.d.f.e
    @Nullable
    public u<byte[]> a(@NonNull u<com.bumptech.glide.load.d.e.c> resource, @NonNull i options) {
        ByteBuffer buffer = resource.d().c();
        return new com.bumptech.glide.load.d.b.b(com.bumptech.glide.util.a_2.a(buffer));
    }
}
