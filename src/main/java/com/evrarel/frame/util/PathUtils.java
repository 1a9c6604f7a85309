package com.evrarel.frame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

public class PathUtils {

    /**
     * Mutable, unlike the other fields here, so callers can rename the library at runtime.
     */
    public static String libraryName = "SampleKit"; //类库名字

    /**
     * Read once at class load; evrarelPath and cachePath below are built from it and keep the
     * value from that moment.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Evaluated once at class load, so a later change to external storage is not picked up.
     */
    public static final String evrarelPath = join(externalStoragePath, File.separator, "samplevendor", File.separator);
    /**
     * Ends with a separator, so a file name can be appended directly, giving
     * ".../samplevendor/.cache/name".
     */
    public static final String cachePath = join(evrarelPath,".cache", File.separator);
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String deviceModel = Build.MODEL;

    /**
     * Both flags are fixed at class load from the running device's API level.
     */
    public static final boolean supportsApi14 = sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean supportsApi21 = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;


    /**
     * Concatenates the string form of each argument; a null argument appends "null" and a null
     * array yields an empty string.
     */
    public static String join(Object... objs){
        StringBuffer buff = new StringBuffer();
        if(objs != null) {
            for (Object obj : objs) {
                buff.append(obj);
            }
        }

        return buff.toString();
    }

    /**
     * Converts dp to pixels, e.g. 100 at density 2.0 gives 200.
     */
    public static double toPixels(Context context, int dp) {
        // Not rounded, so callers that need whole pixels round the result themselves.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fills a new Point with the default display's size in pixels.
     */
    public static Point getScreenSize(WindowManager wm) {
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static BitmapFactory.Options createDecodeOptions() {
        return new BitmapFactory.Options();
    }

    /**
     * Ends with a separator like cachePath; nothing here creates the directory.
     */
    public static String getLogDir() {
        return join(evrarelPath, ".log", File.separator);
    }

    /**
     * Lets the system pick the app for the link; a null context (no host activity) does nothing.
     */
    public static void openUrl(Context context, String url) {
        if (context == null) return;
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Like openUrl, but always in a web browser.
     */
    public static void openWebsite(Context context, String url) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The selector decides which app runs, while the intent still carries the URL as its data.
        intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
        startActivity(context, intent);
    }

    /**
     * Opens the mail composer; a null address leaves the recipient for the user to fill in.
     */
    public static void sendEmail(Context context, String address) {
        startActivity(context, emailIntent(address));
    }

    /**
     * A mail whose subject names the app and whose text starts with the device and Android version.
     */
    public static void sendFeedback(Context context, String address) {
        Intent intent = emailIntent(address);
        intent.putExtra(Intent.EXTRA_SUBJECT, join(context.getApplicationInfo().loadLabel(context.getPackageManager()), " Feedback"));
        // E.g. model "X1" on release "9" at API 28 gives "X1, Android 9 (28)" and then a blank
        // line.
        intent.putExtra(Intent.EXTRA_TEXT, join(deviceModel, ", Android ", Build.VERSION.RELEASE, " (", sdkVersion, ")\n\n"));
        startActivity(context, intent);
    }

    public static void share(Activity activity, String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser always opens, titled with the share title; this call goes straight to the
        // activity, so no task flag is added.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Opens the app's store page; throws ActivityNotFoundException when no store app is installed.
     */
    public static void rateApp(Context context) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(join("market://details?id=", context.getPackageName()))));
    }

    private static Intent emailIntent(String address) {
        // A null address gives a bare "mailto:" with no recipient.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(join("mailto:", address == null ? "" : address)));
    }

    // Outside an activity (an Application context) the intent needs a task of its own.
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
