/*
 * Asks at runtime for storage, camera, location or phone permission, each under a fixed request
 * code: 1111, 1113, 1114 or 1115. checkStoragePermission either reports a grant at once, or stores
 * the callback under 1111 and starts PermissionActivity with that code. requestPermission then
 * asks the system, and onRequestPermissionsResult reads the answer. It finishes the activity,
 * tells the stored callback and removes it. If the system will no longer prompt for a denied
 * permission, a dialog offering app settings replaces the direct callback.
 */
package com.evrarel.fancytext.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.ui.activity.PermissionActivity;
import com.evrarel.fancytext.ui.view.dialog.PermissionDialog;

import java.util.HashMap;

public class AdLoader {
    private static AdLoader instance;
    /**
     * Pending callbacks keyed by request code; a second storage check before the result arrives
     * replaces the earlier callback.
     */
    private HashMap<Integer, AdCallback> callbacks = new HashMap<>();
    /**
     * Only one dialog is kept; showing a new one dismisses the previous one.
     */
    private PermissionDialog dialog;

    private AdLoader() {
    }

    public interface AdCallback {
        void onResult(boolean granted);
    }

    public static AdLoader getInstance() {
        if (instance == null) {
            // Created lazily, with no locking.
            instance = new AdLoader();
        }
        return instance;
    }

    private void showRationaleDialog(final Activity activity, int requestCode, final AdCallback callback) {
        String permissionName = "";
        // A code outside the four known ones leaves the name blank in the formatted message.
        switch (requestCode) {
            case 1111:
                permissionName = activity.getString(R.string.storage);
                break;
            case 1113:
                permissionName = activity.getString(R.string.camera);
                break;
            case 1114:
                permissionName = activity.getString(R.string.location);
                break;
            case 1115:
                permissionName = activity.getString(R.string.phone);
                break;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // The permission name fills the format argument of permission_dialog_message.
        this.dialog = new PermissionDialog(activity).setMessage(String.format(activity.getString(R.string.permission_dialog_message), permissionName)).setActionListener(new PermissionDialog.ActionListener() {
            @Override // com.evrarel.fancytext.ui.view.dialog.PermissionDialog.ActionListener
            public void onConfirm() {
                // Both buttons finish the activity and report false, since the permission is still
                // denied; confirming also opens app settings.
                AdLoader.openAppSettings(activity);
                activity.finish();
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override // com.evrarel.fancytext.ui.view.dialog.PermissionDialog.ActionListener
            public void onCancel() {
                activity.finish();
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
        this.dialog.show();
    }

    private static void openAppSettings(Activity activity) {
        // A failure to open settings is only logged, so onConfirm still finishes the activity and
        // reports to the callback.
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // GINGERBREAD and later open the app's details screen through a package URI; older
            // releases name the settings app's InstalledAppDetails component and pass the package
            // as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            } else {
                intent.setAction("android.intent.action.VIEW");
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPermissionActivity(Context context, int requestCode) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // The request code travels as an extra so PermissionActivity can tell which permission to
        // request.
        intent.putExtra(PermissionActivity.ExtraKeys.getPermissionKey(), requestCode);
        // NEW_TASK, so a non-activity context can start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private void requestCallPhonePermission(Activity activity) {
        // Each helper asks for exactly one permission under the code that requestPermission and
        // showRationaleDialog map to it.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 1115);
    }

    private void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1111);
    }

    private void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1114);
    }

    private void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 1113);
    }

    public void requestPermission(Activity activity, int requestCode) {
        // Codes other than the four known ones are ignored; the system returns the same code to
        // onRequestPermissionsResult.
        switch (requestCode) {
            case 1111:
                requestStoragePermission(activity);
                return;
            case 1113:
                requestCameraPermission(activity);
                return;
            case 1114:
                requestLocationPermission(activity);
                return;
            case 1115:
                requestCallPhonePermission(activity);
                return;
            default:
                return;
        }
    }

    public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean isAllGranted = false;
        // Only a non-empty result where every entry is granted counts as granted
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            // Scans up to the first entry that is not granted; e.g. {0, -1} stops at index 1 with
            // false, while {0, 0} runs past the end and sets true.
            while (true) {
                if (index >= length) {
                    isAllGranted = true;
                    break;
                } else if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    index++;
                } else {
                    isAllGranted = false;
                    break;
                }
            }
        }
        if (this.callbacks == null) {
            return false;
        }
        // Found by the request code the system returned, boxed to an Integer key.
        AdCallback callback = this.callbacks.get(requestCode);
        if (callback != null) {
            // A denial with no rationale to show, as after "don't ask again", leads to the
            // settings dialog instead. Only the first permission is checked; an interrupted
            // request has none and counts as a plain denial.
            if (isAllGranted || permissions.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // The activity is finished before the callback runs.
                activity.finish();
                callback.onResult(isAllGranted);
            } else {
                showRationaleDialog(activity, requestCode, callback);
            }
            // Removed in both branches, so a repeated result for this code only finishes the
            // activity; the dialog keeps its own reference to the callback.
            if (this.callbacks.containsKey(requestCode)) {
                this.callbacks.remove(requestCode);
            }
        } else {
            // With no pending callback, the activity is simply closed.
            activity.finish();
        }
        // True only when the result was non-empty and every entry was granted.
        return isAllGranted ? true : isAllGranted;
    }

    /**
     * Returns true and calls back at once if already granted; otherwise returns false, and the
     * callback fires later from onRequestPermissionsResult or the dialog.
     */
    public boolean checkStoragePermission(Context context, AdCallback callback) {
        int permission = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean ret = true;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (this.callbacks != null) {
                // A null callback is stored as well, so the later result only finishes the
                // activity.
                this.callbacks.put(1111, callback);
            }
            ret = false;
            startPermissionActivity(context, 1111);
        } else if (callback != null) {
            callback.onResult(true);
        }
        return ret;
    }
}
