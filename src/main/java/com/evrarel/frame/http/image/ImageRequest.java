/*
 * Holds the parameters of one image load and derives the names its result is cached under. These
 * include the source URI, target size, scale mode, decode and display hooks, target view and
 * placeholder. The cache path joins the URI's type name with an MD5 key. For local files the key
 * also covers modification time, length and sourceKey, so an edited file gets a new entry.
 * getCacheKeys adds size-dependent suffixes taken from the zoom level of the requested width or
 * height.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.evrarel.crypto.HashUtils;
import com.evrarel.frame.util.PathUtils;

import java.io.File;

/**
 * 图片读取请求
 */
public class ImageRequest {

    protected Uri uri;
    protected int width;
    protected int height;
    protected ScaleMode scaleMode;
    protected Bitmap.Config bitmapConfig;
    protected boolean useCache;
    protected ImageHandlers.LoadListener loadListener;
    protected ImageHandlers.ImageDecoder decoder;
    protected ImageHandlers.ImageDisplayer displayer;
    /**
     * Set by CacheImageView.setImage to the view this request is drawn into.
     */
    protected ImageTarget target;
    protected Drawable placeholder;
    protected int fallbackSize;
    private String cacheName;

    private String sourceKey;

    /**
     * Setters return this so drawImage can chain width and height.
     */
    protected ImageRequest setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * Built on first use and then reused; it is rebuilt on each call for as long as the stored
     * name is null or empty.
     */
    protected final String getCachePath() {
        if (TextUtils.isEmpty(cacheName)) {
            cacheName = PathUtils.join(UriScheme.getTypeName(uri), File.separator, buildCacheKey());
        }
        return cacheName;
    }

    protected String[] getCacheKeys(Context context) {
        // Returns two suffixes: the zoom level rounded to the nearest integer, then the
        // neighbouring integer on the other side. A scale of 200 pixels in LIMIT_WIDTH gives level
        // about 4.96, so the keys are "-lw5" and "-lw4"; a level of 4.2 gives "-lw4" and "-lw5".
        String[] keys = new String[2];
        String prefix = "-";
        double toScale = PathUtils.toPixels(context, width);
        switch (scaleMode) {
            case EXACT:
                prefix += "ex";
                break;
            case ORIGINAL:
                prefix += "or";
                break;
            case LIMIT_HEIGHT:
                prefix += "lh";
                // Only LIMIT_HEIGHT measures height; every other mode uses width.
                toScale = PathUtils.toPixels(context, height);
                break;
            case LIMIT_WIDTH:
                prefix += "lw";
                break;
            case WRAP_VIEW:
                prefix += "wv";
                break;
            default:
                prefix += "uk";
                break;
        }
        double level = BitmapUtils.toZoomLevel(toScale);
        // Adding 0.5 and truncating rounds positive levels to the nearest integer; ceil steps up
        // by one only when that rounding went down.
        int floor = (int) (level + 0.5f);
        int ceil = (int) (level + ((floor == (int) level) ? 1 : 0));
        keys[0] = prefix + floor;
        keys[1] = prefix + ceil;
        return keys;
    }

    protected ImageRequest setHeight(int height) {
        this.height = height;
        return this;
    }

    public String buildCacheKey() {
        String cacheKey;
        UriScheme scheme = UriScheme.parse(uri.toString());
        switch (scheme){
            case FILE:
                try{
                    String filePath = UriScheme.FILE.pathOf(uri.toString());
                    File file = new File(filePath);
                    // The key changes whenever the file's modification time or size changes; any
                    // exception on this path yields a null key.
                    cacheKey = HashUtils.md5(PathUtils.join(uri.toString(), file.lastModified(), file.length(), sourceKey));
                }catch (Exception e){
                    cacheKey = null;
                }
                break;
            default:
                // Other schemes key on the URI string alone.
                cacheKey = HashUtils.md5(uri.toString());
                break;
        }

        return cacheKey;
    }

    @Override
    public String toString() {
        // Any exception, such as a null uri, yields the fallback text instead.
        try{
            return PathUtils.join("uri", uri.toString(), "  cache name:", getCachePath());
        }catch (Exception e){
            return "uri is empty";
        }

    }

    public enum ScaleMode {
        WRAP_VIEW(0), LIMIT_WIDTH(1), LIMIT_HEIGHT(2), EXACT(3), ORIGINAL(4);
        private int value;

        ScaleMode(int value) {
            this.value = value;
        }
    }
}
