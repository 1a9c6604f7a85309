/*
 * Tells Glide how to load an EncryptedFile: for every model it builds LoadData whose cache key is
 * the model object and whose fetcher is an EncryptedFileFetcher. AESGlideModule registers the
 * Factory, which creates the loader.
 */
package com.evrarel.fancytext.glide;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class EncryptedModelLoader implements ModelLoader<EncryptedFile, InputStream> {
    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(EncryptedFile model, int width, int height, Options options) {
        // ObjectKey compares models with their equals and hashCode, so two EncryptedFile objects
        // share cache entries only if those methods call them equal; width and height are ignored.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new EncryptedFileFetcher(model));
    }

    @Override
    public boolean handles(EncryptedFile model) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<EncryptedFile, InputStream> {
        @Override
        public ModelLoader<EncryptedFile, InputStream> build(MultiModelLoaderFactory factories) {
            return new EncryptedModelLoader();
        }

        @Override
        public void teardown() {
            // The loader holds no resources.
        }
    }
}
