/*
 * Holds an error's domain, code and text, which cannot change after construction, and flattens
 * them into a Parcel and back in a fixed order. The public constructor fills in MRGS_DOMAIN, while
 * subclasses pass their own domain through the protected one.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error told apart by domain and code, with a readable text. Parcelable, so it can travel in a
 * Bundle; a subclass is read back as a plain MRGSError with the same fields.
 */
public class MRGSError implements Parcelable {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    protected MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Reads the three fields in the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected MRGSError(Parcel in) {
        domain = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Parcelable.Creator<MRGSError> CREATOR = new Parcelable.Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            // Always builds an MRGSError, whatever class was written.
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        // The only place the domain is shown, since it has no getter.
        return "MRGSError{domain='" + domain + "', code=" + errorCode + ", text='" + errorText + "'}";
    }
}
