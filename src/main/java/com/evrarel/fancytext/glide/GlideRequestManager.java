/*
 * RequestManager subclass that hands out GlideRequest builders and keeps its options as
 * GlideOptions. asBitmap, asDrawable, as and load hand off to renamed methods that call the
 * superclass and cast the builder it returns. Those casts rely on the superclass creating builders
 * through as, which this class overrides to build a GlideRequest through asResource.
 */
package com.evrarel.fancytext.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequest}s and keeps its options as
 * {@link GlideOptions}.
 */
public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
                          @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Bitmap> asBitmap() {
        // Calls made through a plain RequestManager reference also land here and get a
        // GlideRequest.
        return requestBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public RequestBuilder asDrawable() {
        return requestDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Bitmap> requestBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> requestDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadDrawable(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> asResource(
        @NonNull Class<ResourceType> resourceClass) {
        // glide and context are the Glide instance and context held by RequestManager.
        return new GlideRequest<>(glide, /*manager=*/ this, resourceClass, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options that are not already GlideOptions are copied into a new GlideOptions, so what
        // this method passes to the superclass is always a GlideOptions.
        super.setRequestOptions(options instanceof GlideOptions ? options : new GlideOptions().applyOptions(options));
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder as(@NonNull Class aClass) {
        // Raw Class type: the result is the GlideRequest from asResource, typed for the given
        // class.
        return asResource(aClass);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable String string) {
        return loadDrawable(string);
    }
}
