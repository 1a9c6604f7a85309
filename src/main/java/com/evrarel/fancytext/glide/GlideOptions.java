/*
 * Subclass of Glide's RequestOptions whose setters return GlideOptions, so option calls can be
 * chained without casts. Most settings exist under two names: the overridden RequestOptions method
 * hands off to a final method with a new name (placeholder to placeholderRes, format to
 * decodeFormat, and so on), and that method calls the superclass version and casts the result.
 * Those casts rely on the superclass returning this object or a copy of it, and either one is a
 * GlideOptions at runtime.
 */
package com.evrarel.fancytext.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose setters return {@link GlideOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable{

    @CheckResult
    public final GlideOptions copyOptions() {
        // super.clone() keeps the runtime class, so the cast to GlideOptions holds; clone() below
        // comes here as well.
        return (GlideOptions) super.clone();
    }

    @CheckResult
    @NonNull
    public final GlideOptions optionalCenterCropOptions() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    public final GlideOptions optionalCenterInsideOptions() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    public final GlideOptions optionalFitCenterOptions() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @NonNull
    public final GlideOptions lockOptions() {
        return (GlideOptions) super.lock();
    }

    @NonNull
    public final GlideOptions autoCloneOptions() {
        return (GlideOptions) super.autoClone();
    }

    /**
     * The overrides go through the renamed finals, so a call made through a plain RequestOptions
     * reference still yields a GlideOptions at runtime, though it is typed as RequestOptions.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestOptions placeholder(@DrawableRes int resourceId) {
        return placeholderRes(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions apply(@NonNull RequestOptions options) {
        return applyOptions(options);
    }

    /**
     * The raw Option and Object reach the generic setOption unchecked, so a value of the wrong
     * type is not caught here.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestOptions set(@NonNull Option option, @NonNull Object value) {
        return setOption(option, value);
    }

    /**
     * The raw Transformation is passed on as a Transformation<Bitmap> without any type check.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestOptions transform(@NonNull Transformation transformation) {
        return transformBitmap(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions error(@DrawableRes int resourceId) {
        return errorRes(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions format(@NonNull DecodeFormat format) {
        return decodeFormat(format);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions signature(@NonNull Key option) {
        // Glide's signature option is exposed here as signatureKey.
        return signatureKey(option);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions decode(@NonNull Class<?> value) {
        return dataClass(value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions useAnimationPool(boolean auto) {
        return setAnimated(auto);
    }

    /**
     * Unlike the renamed pairs, this method, priority, downsample, diskCacheStrategy and
     * skipMemoryCache override directly and narrow the return type to GlideOptions, which Java
     * allows as a covariant return.
     */
    @Override
    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        // The 0 to 1 range is only an annotation; the value is passed on unchanged.
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideOptions overrideSize(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyOptions(@NonNull RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.downsample(downsampleStrategy);
    }

    /**
     * The typed form of set: value must match the type parameter of option.
     */
    @CheckResult
    @NonNull
    public final <T> GlideOptions setOption(@NonNull Option<T> option, @NonNull T value) {
        return (GlideOptions) super.set(option, value);
    }

    /**
     * Only bitmap transformations fit here; the untyped transform override above passes anything
     * through.
     */
    @CheckResult
    @NonNull
    public final GlideOptions transformBitmap(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideOptions placeholderRes(@DrawableRes int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions decodeFormat(@NonNull DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    @CheckResult
    @NonNull
    public final GlideOptions signatureKey(@NonNull Key option) {
        return (GlideOptions) super.signature(option);
    }

    @CheckResult
    @NonNull
    public final GlideOptions dataClass(@NonNull Class<?> value) {
        return (GlideOptions) super.decode(value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions errorRes(@DrawableRes int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions setAnimated(boolean auto) {
        return (GlideOptions) super.useAnimationPool(auto);
    }

    /**
     * Goes through copyOptions, so clone and copyOptions give the same kind of copy.
     */
    @Override
    @CheckResult
    public GlideOptions clone() {
        return copyOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions optionalCenterCrop() {
        return optionalCenterCropOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions optionalCenterInside() {
        return optionalCenterInsideOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions optionalFitCenter() {
        return optionalFitCenterOptions();
    }

    /**
     * lock and autoClone are overridden so that calls through a RequestOptions reference still
     * reach lockOptions and autoCloneOptions and return this subclass.
     */
    @Override
    @NonNull
    public RequestOptions lock() {
        return lockOptions();
    }

    @Override
    @NonNull
    public RequestOptions autoClone() {
        return autoCloneOptions();
    }
}
