/*
 * RequestBuilder subclass whose methods return GlideRequest, so a request chain keeps the app's
 * own type. The four option setters here write through GlideOptions: they reuse the builder's
 * mutable options when those already are GlideOptions, otherwise they copy requestOptions into a
 * new GlideOptions, and they store the result back in requestOptions. The overridden builder
 * methods listener, apply and load hand off to renamed methods that call the superclass and cast
 * its result.
 */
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
    /**
     * Package-private; in this code only GlideRequestManager.asResource creates one with new.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        // If getMutableOptions() already returns GlideOptions it is used directly; otherwise a new
        // GlideOptions is built from requestOptions.
        requestOptions = (getMutableOptions() instanceof GlideOptions
                ? (GlideOptions) getMutableOptions() : new GlideOptions().applyOptions(requestOptions))
                .skipMemoryCache(skip);

        // This builder itself is returned, not a copy, so earlier references to it see the change
        // too.
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> copy() {
        // super.clone() keeps the runtime class, so the cast holds; clone() below returns the same
        // thing.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        requestOptions = (getMutableOptions() instanceof GlideOptions
                ? (GlideOptions) getMutableOptions() : new GlideOptions().applyOptions(requestOptions))
                .diskCacheStrategy(strategy);

        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> error(@DrawableRes int errorId) {
        requestOptions = (getMutableOptions() instanceof GlideOptions
                ? (GlideOptions) getMutableOptions() : new GlideOptions().applyOptions(requestOptions))
                .errorRes(errorId);

        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int placeholderId) {
        requestOptions = (getMutableOptions() instanceof GlideOptions
                ? (GlideOptions) getMutableOptions() : new GlideOptions().applyOptions(requestOptions))
                .placeholderRes(placeholderId);

        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        return withListener(listener);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> apply(@NonNull RequestOptions options) {
        return applyOptions(options);
    }

    /**
     * The File, Object and String overloads each have their own loadModel, so the same super.load
     * overload the caller chose is the one that runs.
     */
    @NonNull
    @CheckResult
    @Override
    public RequestBuilder<TranscodeType> load(@Nullable File model) {
        return loadModel(model);
    }

    /**
     * The declared return type is RequestBuilder, but the object is the GlideRequest that
     * loadModel returns.
     */
    @Override
    @NonNull
    @CheckResult
    public RequestBuilder<TranscodeType> load(@Nullable Object model) {
        return loadModel(model);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable String model) {
        return loadModel(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> withListener(@Nullable RequestListener<TranscodeType> listener) {
        // The cast relies on super.listener returning this builder or a copy of it, both of which
        // are GlideRequests at runtime; the other renamed methods below rely on the same thing.
        return (GlideRequest<TranscodeType>) super.listener(listener);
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
    public GlideRequest<TranscodeType> clone() {
        return copy();
    }
}
