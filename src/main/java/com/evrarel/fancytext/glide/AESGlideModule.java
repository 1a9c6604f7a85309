/*
 * Sets up Glide for the app: bitmaps decode as ARGB_8888 by default, the memory cache is capped,
 * and a loader is registered that turns EncryptedFile models into decrypted InputStreams. The
 * registration in registerComponents is what routes an EncryptedFile through EncryptedModelLoader
 * and then EncryptedFileFetcher.
 */
package com.evrarel.fancytext.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

public class AESGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        builder.setDefaultRequestOptions(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888));

        // 20 * 1024 * 1024 bytes, that is 20 MiB of decoded resources held in memory.
        builder.setMemoryCache(new LruResourceCache(20 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.append(EncryptedFile.class, InputStream.class,
                new EncryptedModelLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returns false, so Glide does not look for modules in the manifest.
        return false;
    }
}
