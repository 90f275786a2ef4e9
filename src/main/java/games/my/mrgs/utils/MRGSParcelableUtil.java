/*
 * Turns a byte array written from a Parcel back into an object via the type's Parcelable.Creator.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds Parcelable objects from raw Parcel bytes.
 */
public final class MRGSParcelableUtil {

    private MRGSParcelableUtil() {
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it has to be rewound
            // or the creator would read nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // The parcel is recycled even if the creator throws, so the returned object must not
            // keep a reference to it.
            parcel.recycle();
        }
    }
}
