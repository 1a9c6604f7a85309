/*
 * Carries one permission's type, guide mode, granted/guided/locked flags, texts and a component
 * name across Android parcels. writeToParcel and CREATOR must move fields in the same order: type,
 * guideMode, the three flags, title, summary, detail, then component. Changing one side alone
 * shifts every later read.
 */
package com.evrarel.permission;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

public class Permission implements Parcelable {

    public static final int SHOW_GUIDE_NO = -1;
    public static final int SHOW_GUIDE_AUTO = 0;
    public static final int SHOW_GUIDE_YES = 1;

    /**
     * Values for type. guideMode takes one of the three SHOW_GUIDE constants above and starts at
     * AUTO.
     */
    public static final int MODIFY_SYSTEM_SETTINGS = 1;
    public static final int NOTIFICATION_ACCESS = 2;
    public static final int DRAW_OVER_OTHER_APPS = 3;
    public static final int USAGE_ACCESS = 4;
    public static final int DEVICE_ADMIN = 5;
    public static final int ACCESSIBILITY = 6;
    public static final int AUTOFILL = 7;
    public static final int KEYBOARD = 8;

    public int type;
    public boolean granted = false;
    public boolean guided = false;
    public boolean locked = false;
    public int guideMode = SHOW_GUIDE_AUTO;

    public String title;
    public String summary;
    public String detail;

    private ComponentName component;

    /**
     * Private, so outside this class instances come only from CREATOR reading a parcel.
     */
    private Permission() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(guideMode);
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats anything but 1 as
        // false.
        dest.writeInt(granted ? 1 : 0);
        dest.writeInt(guided ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(detail);
        dest.writeParcelable(component, 0);
    }

    public static final Parcelable.Creator<Permission> CREATOR
            = new Parcelable.Creator<Permission>() {
        public Permission createPermission(Parcel p) {
            Permission object = new Permission();

            object.type = p.readInt();
            object.guideMode = p.readInt();
            object.granted = p.readInt() == 1;
            object.guided = p.readInt() == 1;
            object.locked = p.readInt() == 1;
            object.title = p.readString();
            object.summary = p.readString();
            object.detail = p.readString();
            // Read with ComponentName's own class loader so the nested Parcelable can be rebuilt;
            // a null written by writeParcelable reads back as null.
            object.component = (ComponentName) p.readParcelable(ComponentName.class.getClassLoader());

            return object;
        }

        public Permission[] createPermissionArray(int size) {
            return new Permission[size];
        }

        @Override
        public Permission createFromParcel(Parcel source) {
            // Both framework entry points delegate to the named helpers above.
            return createPermission(source);
        }

        @Override
        public Permission[] newArray(int size) {
            return createPermissionArray(size);
        }

    };

}
