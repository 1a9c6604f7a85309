package com.evrarel.fancytext.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Request builder that returns {@link GlideRequest} and applies its options through
 * {@link GlideOptions GlideOptions}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> animate(boolean animate) {
        // If a() already returns GlideOptions it is used directly; otherwise a new GlideOptions is
        // built from b.
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a() : new GlideOptions().applyOptions(b))
                .setAnimated(animate);

        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> copy() {
        // The cast holds because the copy comes from a GlideRequest.
        return (GlideRequest<TranscodeType>) super.b();
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a() : new GlideOptions().applyOptions(b))
                .diskCacheStrategy(strategy);

        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> error(@DrawableRes int errorId) {
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a() : new GlideOptions().applyOptions(b))
                .errorRes(errorId);

        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int placeholderId) {
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a() : new GlideOptions().applyOptions(b))
                .placeholderRes(placeholderId);

        return this;
    }

    /**
     * Overrides send the base class names to the typed methods so chained calls return
     * GlideRequest.
     */
    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> a(@Nullable RequestListener d) {
        return withListener(d);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> apply(@NonNull RequestOptions options) {
        return applyOptions(options);
    }

    @NonNull
    @CheckResult
    @Override
    public RequestBuilder<TranscodeType> load(@Nullable File model) {
        return loadModel(model);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> load(@Nullable Object model) {
        return loadModel(model);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> load(@Nullable String model) {
        return loadModel(model);
    }

    @Override
    @CheckResult
    public RequestBuilder b() {
        return copy();
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> withListener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.a(listener);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> applyOptions(@NonNull RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> loadModel(@Nullable File model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> loadModel(@Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> loadModel(@Nullable String model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    @CheckResult
    public Object clone() {
        // clone returns a GlideRequest copy.
        return copy();
    }
}
