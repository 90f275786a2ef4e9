/*
 * Carries the settings of one run of the COPPA dialog from the code that builds them, through the
 * dialog's arguments, to the pages. Instances come only from Builder.build. The constructor fills
 * in both localizations when they are left null, so their getters never return null. writeToParcel
 * and CREATOR handle the same fields in the same order. The page texts cross as one JSON string,
 * and the UI texts cross only as their language code, which UiLocalization.fromLanguage turns back
 * into texts on the other side.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one showing of the COPPA dialog needs: the app id, the page files, whether underage users
 * are restricted and the texts. Parcelable, so it travels in the dialog's arguments.
 */
public final class CoppaOptions implements Parcelable {

    private final String appId;
    private final String birthdayFile;
    private final String emailFile;
    private final String checkFile;
    private final String restrictFile;
    private final boolean restrictEnabled;
    private final Localization htmlLocalization;
    private final UiLocalization uiLocalization;

    private CoppaOptions(Builder builder) {
        appId = builder.appId;
        birthdayFile = builder.birthdayFile;
        emailFile = builder.emailFile;
        checkFile = builder.checkFile;
        restrictFile = builder.restrictFile;
        restrictEnabled = builder.restrictEnabled;
        // A missing UI localization becomes UiLocalization.fromLanguage(null). It must be set
        // before htmlLocalization, because the fallback below takes its language from it.
        uiLocalization = builder.uiLocalization != null ? builder.uiLocalization : UiLocalization.fromLanguage(null);
        // Without page texts (no or broken coppa/mrgscoppa_langs.json) the pages keep their
        // placeholders and the e-mail goes out in the dialog's language.
        htmlLocalization = builder.htmlLocalization != null
                ? builder.htmlLocalization
                : Localization.withoutTexts(uiLocalization.getLanguage());
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Nullable
    public String getEmailFile() {
        return emailFile;
    }

    @Nullable
    public String getCheckFile() {
        return checkFile;
    }

    @Nullable
    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    /**
     * The page texts; never null.
     */
    @NonNull
    public Localization getHtmlLocalization() {
        return htmlLocalization;
    }

    @NonNull
    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel's layout: CREATOR reads the same fields in
        // exactly this order, so a field that is added or moved must change in both places.
        dest.writeString(appId);
        dest.writeString(birthdayFile);
        dest.writeString(emailFile);
        dest.writeString(checkFile);
        dest.writeString(restrictFile);
        // The flag goes out as 1 or 0 and comes back as in.readInt() != 0.
        dest.writeInt(restrictEnabled ? 1 : 0);
        String localization;
        try {
            localization = htmlLocalization.toJson().toString();
        } catch (JSONException e) {
            MRGSLog.error("CoppaOptions: page texts not kept", e);
            localization = null;
        }
        dest.writeString(localization);
        // Only the language crosses the parcel; the UiLocalization read back is whatever
        // fromLanguage builds for it.
        dest.writeString(uiLocalization.getLanguage());
    }

    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            // The reads follow writeToParcel: five strings, then the int flag.
            final Builder builder = builder()
                    .setAppId(in.readString())
                    .setBirthdayFile(in.readString())
                    .setEmailFile(in.readString())
                    .setCheckFile(in.readString())
                    .setRestrictFile(in.readString())
                    .setRestrictEnabled(in.readInt() != 0);
            final String localization = in.readString();
            // Null means the page texts were not written. A string that no longer parses is logged
            // and left out in the same way, so build() applies the fallback.
            if (localization != null) {
                try {
                    builder.setHtmlLocalization(new Localization(new JSONObject(localization)));
                } catch (JSONException e) {
                    MRGSLog.error("CoppaOptions: page texts not read", e);
                }
            }
            // The language is the last string written, so it must be read after the localization
            // string. A null language still gives a UiLocalization through fromLanguage.
            return builder.setUiLocalization(UiLocalization.fromLanguage(in.readString())).build();
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };

    /**
     * Fields left unset go into the options as null or false, except the two localizations, which
     * the CoppaOptions constructor replaces with defaults.
     */
    public static final class Builder {
        private String appId;
        private String birthdayFile;
        private String emailFile;
        private String checkFile;
        private String restrictFile;
        private boolean restrictEnabled;
        private Localization htmlLocalization;
        private UiLocalization uiLocalization;

        private Builder() {
        }

        @NonNull
        public Builder setAppId(@Nullable String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setBirthdayFile(@Nullable String birthdayFile) {
            this.birthdayFile = birthdayFile;
            return this;
        }

        @NonNull
        public Builder setEmailFile(@Nullable String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        @NonNull
        public Builder setCheckFile(@Nullable String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        @NonNull
        public Builder setRestrictFile(@Nullable String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        @NonNull
        public Builder setRestrictEnabled(boolean restrictEnabled) {
            this.restrictEnabled = restrictEnabled;
            return this;
        }

        /**
         * Null (no texts for the language) keeps the pages' placeholders.
         */
        @NonNull
        public Builder setHtmlLocalization(@Nullable Localization htmlLocalization) {
            this.htmlLocalization = htmlLocalization;
            return this;
        }

        /**
         * Null falls back to UiLocalization.fromLanguage(null) in build, and that value also
         * decides the language of the page texts' fallback.
         */
        @NonNull
        public Builder setUiLocalization(@Nullable UiLocalization uiLocalization) {
            this.uiLocalization = uiLocalization;
            return this;
        }

        @NonNull
        public CoppaOptions build() {
            return new CoppaOptions(this);
        }
    }
}
