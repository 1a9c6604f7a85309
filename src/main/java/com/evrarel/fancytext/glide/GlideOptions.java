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
        // The cast holds because the copy comes from a GlideOptions instance.
        return (GlideOptions) super.a();
    }

    @CheckResult
    @NonNull
    public final GlideOptions copyLocked() {
        return (GlideOptions) super.d();
    }

    @CheckResult
    @NonNull
    public final GlideOptions copyCentered() {
        return (GlideOptions) super.e();
    }

    @CheckResult
    @NonNull
    public final GlideOptions copyFitted() {
        return (GlideOptions) super.f();
    }

    @NonNull
    public final GlideOptions lockOptions() {
        return (GlideOptions) super.g();
    }

    @NonNull
    public final GlideOptions lockFitted() {
        return (GlideOptions) super.h();
    }

    /**
     * Overrides send the base class names to the named methods so chained calls keep returning
     * GlideOptions.
     */
    @Override
    @CheckResult
    public RequestOptions a() {
        return copyOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        // The value must lie between 0 and 1.
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@DrawableRes int resourceId) {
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

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull Priority priority) {
        return priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull DownsampleStrategy downsampleStrategy) {
        return downsample(downsampleStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions set(@NonNull Option option, @NonNull Object value) {
        return setOption(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull Transformation transformation) {
        return transformBitmap(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@DrawableRes int resourceId) {
        return errorRes(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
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
        // Glide's signature option is exposed here as encodeOption.
        return encodeOption(option);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions decode(@NonNull Class<?> value) {
        // Glide's decode option is exposed here as dataClass.
        return dataClass(value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(boolean auto) {
        return setAnimated(auto);
    }

    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideOptions) super.a(sizeMultiplier);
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

    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.a(priority);
    }

    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.a(downsampleStrategy);
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions setOption(@NonNull Option<T> option, @NonNull T value) {
        return (GlideOptions) super.set(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions transformBitmap(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideOptions placeholderRes(@DrawableRes int resourceId) {
        return (GlideOptions) super.a(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.b(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions decodeFormat(@NonNull DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.a(skip);
    }

    @CheckResult
    @NonNull
    public final GlideOptions encodeOption(@NonNull Key option) {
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
        return (GlideOptions) super.b(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions setAnimated(boolean auto) {
        return (GlideOptions) super.b(auto);
    }

    @Override
    @CheckResult
    public Object clone() {
        // clone returns a GlideOptions copy through copyOptions.
        return copyOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d() {
        return copyLocked();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions e() {
        return copyCentered();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions f() {
        return copyFitted();
    }

    @Override
    @NonNull
    public RequestOptions g() {
        return lockOptions();
    }

    @Override
    @NonNull
    public RequestOptions h() {
        return lockFitted();
    }
}
