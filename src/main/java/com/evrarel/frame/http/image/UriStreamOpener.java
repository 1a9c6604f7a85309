/*
 * Turns an image URI string into an InputStream of image bytes, dispatching on the scheme that
 * UriScheme parses. Remote URLs are fetched over HttpURLConnection, with redirects followed by
 * hand. Files, content URIs, assets, drawable resources and installed package icons are read
 * locally. Sources that are not image files, such as APK icons, video frames, drawables and
 * package icons, are rendered to a Bitmap and re-encoded as PNG in memory. Unknown schemes and
 * several failure paths return null instead of throwing, so callers must check the result.
 */
package com.evrarel.frame.http.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * uri 流读取工具
 */
public class UriStreamOpener {

    protected final Context appContext;
    /**
     * Timeouts are in milliseconds and are applied to every connection this opener makes,
     * including redirect hops.
     */
    protected final int connectTimeout;
    protected final int readTimeout;
    protected final PackageManager packageManager;

    public UriStreamOpener(Context context) {
        // Defaults to 5 seconds to connect and 20 seconds to read.
        this(context, 5000, 20000);
    }

    public UriStreamOpener(Context context, int connectTimeout, int readTimeout) {
        appContext = context.getApplicationContext();
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.packageManager = context.getPackageManager();
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int size){
        // A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a square
        // ARGB_8888 bitmap whose side is the smaller of size and the intrinsic width; for example,
        // size 256 with width 192 gives a 192×192 bitmap.
        if(drawable instanceof  BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = Math.min(size, drawable.getIntrinsicWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static InputStream openContactPhoto(Context context, Uri contactUri) {
        final ContentResolver contentResolver = context.getContentResolver();
        final InputStream input;
        // From API 14 the call passes preferHighres as true; earlier versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, true);
        } else {
            input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        }
        // A contact without a photo gives null.
        if (input == null) {
            return null;
        }
        return new BufferedInputStream(input, 8192);
    }

    public static InputStream openPackageIcon(PackageManager packageManager, String uri){
        // The path part of a package URI is used as the package name.
        return toPngStream(loadAppIcon(packageManager, UriScheme.PACKAGE.pathOf(uri)));
    }

    public static InputStream toPngStream(Bitmap bitmap){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 0 has no effect; a null bitmap or a failed
            // compress makes the method return null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isVideoUri(Uri uri) {
        final ContentResolver contentResolver = appContext.getContentResolver();
        final String type = contentResolver.getType(uri);
        // Decides by the MIME type the content provider reports; a null type counts as not video.
        return type != null && type.startsWith("video/");
    }


    public static Bitmap loadApkIcon(PackageManager packageManager, String pathToApk){
        try{
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(pathToApk, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Pointing both source directories at the archive lets loadIcon read the icon from an
            // uninstalled APK; any exception, including an unreadable archive, ends in null.
            appInfo.sourceDir = pathToApk;
            appInfo.publicSourceDir = pathToApk;
            Drawable appIcon = appInfo.loadIcon(packageManager);
            return drawableToBitmap(appIcon, 256);
        }catch (Exception e){
            return null;
        }
    }

    public static Bitmap loadAppIcon(PackageManager packageManager, String packageName){

        try{
            Drawable appIcon = packageManager.getApplicationIcon(packageName);
            return drawableToBitmap(appIcon, 256);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        // Escapes characters outside the allowed set, so a space becomes %20, while URL structure
        // characters and existing %-escapes pass through unchanged.
        String encodeUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection)new URL(encodeUrl).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // The connection is opened here, so the caller can read the response code at once.
        conn.connect();
        return conn;
    }

    private ByteArrayInputStream createVideoThumbnailStream(String filePath) {
        // Takes a full-screen-kind thumbnail from the video file path; if no frame can be
        // extracted, the method returns null.
        int kind = MediaStore.Video.Thumbnails.FULL_SCREEN_KIND;
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        }
        return null;
    }

    private boolean isVideoUrl(String url) {
        // Judged only by the extension in the URL; for example, .mp4 maps to a video/ type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/");
    }

    public InputStream openUriWithSize(Uri imageUri, int width) throws IOException {
        return openUrlWithSize(imageUri.toString(), width);
    }

    public InputStream openUrl(String url) throws IOException {
        // HTTP and HTTPS share one path; unrecognised schemes give null.
        switch (UriScheme.parse(url)) {
            case HTTP:
            case HTTPS:
                return openHttp(url);
            case FILE:
                return openFile(url);
            case CONTENT:
                return openContent(url);
            case ASSETS:
                return openAsset(url);
            case DRAWABLE:
                return openDrawable(url);
            case PACKAGE:
                return openPackageIcon(packageManager, url);
            default:
                return null;
        }
    }

    public InputStream openUrlWithSize(String url, int width) throws IOException {
        // Here width acts as a mode flag, not a size. For file URIs, 2 forces an APK icon and 3
        // forces a video thumbnail; other nonzero values open the file normally. Zero, and every
        // non-file scheme, go straight to openUrl, which still detects APK and video files itself.
        if (width != 0) {
            switch (UriScheme.parse(url)){
                case FILE:
                    return openFileWithSize(url, width);
                default:
                    break;
            }
        }
        return openUrl(url);
    }

    protected InputStream openHttp(String stringUrl) throws IOException {
        HttpURLConnection conn = openConnection(stringUrl);
        int redirCount = 0;
        // Follows 3xx responses through the Location header up to five times, which also lets a
        // redirect switch between http and https. After the fifth hop, the last connection's
        // stream is returned whatever its status.
        while (conn.getResponseCode() / 100 == 3 && redirCount < 5) {
            conn = openConnection(conn.getHeaderField("Location"));
            redirCount++;
        }
        return new BufferedInputStream(conn.getInputStream(), 8192);
    }

    protected InputStream openFileWithSize(String url, int width) throws FileNotFoundException {
        // Uri.decode turns escapes such as %20 back into the characters used on disk.
        String filePath = Uri.decode(UriScheme.FILE.pathOf(url));
        switch (width){
            case 2:
                return toPngStream(loadApkIcon(packageManager, filePath));
            case 3:
                return createVideoThumbnailStream(filePath);
            default:
                return openFile(url);
        }
    }

    protected InputStream openFile(String url) throws FileNotFoundException {
        String filePath = Uri.decode(UriScheme.FILE.pathOf(url));
        // An .apk path yields the package icon as PNG instead of the archive bytes.
        if(filePath.endsWith(".apk")){
            return toPngStream(loadApkIcon(packageManager, filePath));
        }
        final boolean isVideoFile = isVideoUrl(url);
        if(isVideoFile) {
            return createVideoThumbnailStream(filePath);
        }

        // A missing file throws FileNotFoundException.
        return new BufferedInputStream(new FileInputStream(filePath), 8192);
    }

    protected InputStream openContent(String url) throws FileNotFoundException {
        final ContentResolver contentResolver = appContext.getContentResolver();
        final Uri imageUri = Uri.parse(url);

        final boolean isVideoFile = isVideoUri(imageUri);
        if (isVideoFile) {
            // The last path segment must be the numeric media id; Long.valueOf throws otherwise.
            final long videoId = Long.valueOf(imageUri.getLastPathSegment());
            final int kind = MediaStore.Video.Thumbnails.MINI_KIND;
            final Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, kind, null);
            // When no thumbnail exists, control falls through and the URI is opened as a plain
            // stream.
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }

        } else if (url.startsWith("content://com.android.contacts/")) {
            // Contacts URIs go through the contact photo call, which can return null.
            return openContactPhoto(appContext, imageUri);
        }
        return new BufferedInputStream(contentResolver.openInputStream(imageUri), 8192);
    }

    protected InputStream openAsset(String url) throws IOException {
        // The path is relative to the assets root.
        String assetPath = UriScheme.ASSETS.pathOf(url);
        return new BufferedInputStream(appContext.getAssets().open(assetPath), 8192);
    }

    protected InputStream openDrawable(String url) {
        // The path holds a decimal resource id, and the drawable must be a BitmapDrawable for the
        // cast to succeed.
        int drawableRes = Integer.parseInt(UriScheme.DRAWABLE.pathOf(url));
        return toPngStream(((BitmapDrawable)appContext.getResources().getDrawable(drawableRes)).getBitmap());
    }
}
