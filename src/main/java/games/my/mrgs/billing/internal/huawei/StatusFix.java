/*
 * Copies the code, message, intent and pending intent of an HMS Status into a Parcelable, so it
 * can travel in an intent extra and be restored from saved state. startResolution then launches
 * whichever resolution is present with request code 100.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class StatusFix extends Result implements Parcelable {
    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;
    private final PendingIntent resolution;

    /**
     * Prefers the PendingIntent over the plain Intent; when both are null it does nothing and no
     * result ever arrives.
     */
    public final void startResolution(Activity activity) throws IntentSender.SendIntentException {
        if (this.resolution != null || this.resolutionIntent != null) {
            if (this.resolution != null) {
                activity.startIntentSenderForResult(this.resolution.getIntentSender(), 100, null, 0, 0, 0);
            } else {
                activity.startActivityForResult(this.resolutionIntent, 100);
            }

        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields in this same order; changing one side without the
        // other corrupts every field after the change.
        dest.writeInt(this.statusCode);
        dest.writeString(this.statusMessage);
        dest.writeParcelable(this.resolutionIntent, flags);
        dest.writeParcelable(this.resolution, flags);
    }

    public StatusFix(Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        this.resolutionIntent = status.getResolutionIntent();
        this.resolution = status.getResolution();
    }

    private StatusFix(Parcel in) {
        this.statusCode = in.readInt();
        this.statusMessage = in.readString();
        this.resolutionIntent = in.readParcelable(Intent.class.getClassLoader());
        this.resolution = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public final static Parcelable.Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public final StatusFix createFromParcel(Parcel parcel) {
            return new StatusFix(parcel);
        }

        @Override
        public final StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
