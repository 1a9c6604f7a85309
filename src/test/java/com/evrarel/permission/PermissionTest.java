/*
 * Checks that Permission survives a Parcel round trip. One instance is read from a hand-written
 * parcel, written out, and read back. Two fields are compared directly, and the rewritten bytes
 * are compared with the source bytes.
 */
package com.evrarel.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static byte[] write(Permission permission) {
        Parcel parcel = Parcel.obtain();
        permission.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    private static Permission read(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data. Without resetting it to 0,
        // reading would start past every field.
        parcel.setDataPosition(0);
        return Permission.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void comesBackEqualFromAParcel() {
        // The constructor is private, so the first instance comes from a parcel written by hand
        // in writeToParcel's order.
        Parcel source = Parcel.obtain();
        source.writeInt(Permission.KEYBOARD);
        source.writeInt(Permission.SHOW_GUIDE_YES);
        source.writeInt(1);
        source.writeInt(0);
        source.writeInt(1);
        source.writeString("Keyboard");
        source.writeString("Enable the keyboard");
        // A null string and a ComponentName are included so that both kinds also round-trip.
        source.writeString(null);
        source.writeParcelable(new ComponentName("com.example", "com.example.Settings"), 0);
        Permission permission = read(source.marshall());

        Permission back = read(write(permission));
        assertEquals(Permission.KEYBOARD, back.type);
        assertEquals(Permission.SHOW_GUIDE_YES, back.guideMode);
        assertEquals("Enable the keyboard", back.summary);
        // Comparing raw bytes covers every field, including those not asserted one by one above.
        assertArrayEquals(source.marshall(), write(back));
    }
}
