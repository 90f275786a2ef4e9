/*
 * Supplies the dialog's own fixed strings, separate from the page texts, choosing Korean or
 * English by language code. fromLanguage is the only way to make one and it fills every field, so
 * each getter returns non-null text. The cooldown text is followed by one of the three duration
 * texts.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The texts the dialog itself shows around the pages (loader and alerts), in English or Korean.
 */
public final class UiLocalization {

    /**
     * The two codes that getLanguage can report.
     */
    private static final String KOREAN = "ko";
    private static final String ENGLISH = "en";

    private final String language;
    private final String loading;
    private final String sending;
    private final String checking;
    private final String error;
    private final String invalidEmail;
    private final String emailSendError;
    private final String emailCheckError;
    private final String timeout;
    private final String allEmailsExpired;
    private final String cooldownExceeded;
    /**
     * Only the unit word; the caller puts the number in front of it.
     */
    private final String minutes;
    private final String oneMinute;
    private final String lessThanMinute;

    /**
     * Every parameter is a String, so a swapped position in either call of fromLanguage would
     * still compile. Both calls must follow this order.
     */
    private UiLocalization(String language, String loading, String sending, String checking, String error,
                           String invalidEmail, String emailSendError, String emailCheckError, String timeout,
                           String allEmailsExpired, String cooldownExceeded, String minutes, String oneMinute,
                           String lessThanMinute) {
        this.language = language;
        this.loading = loading;
        this.sending = sending;
        this.checking = checking;
        this.error = error;
        this.invalidEmail = invalidEmail;
        this.emailSendError = emailSendError;
        this.emailCheckError = emailCheckError;
        this.timeout = timeout;
        this.allEmailsExpired = allEmailsExpired;
        this.cooldownExceeded = cooldownExceeded;
        this.minutes = minutes;
        this.oneMinute = oneMinute;
        this.lessThanMinute = lessThanMinute;
    }

    /**
     * Korean for "ko", English for any other language.
     */
    @NonNull
    public static UiLocalization fromLanguage(@Nullable String language) {
        // Calling equals on the constant handles a null language without a separate check. Only an
        // exact "ko" matches.
        if (KOREAN.equals(language)) {
            return new UiLocalization(KOREAN,
                    "불러오는 중...",
                    "보내는 중...",
                    "확인하는 중...",
                    "오류",
                    "올바른 이메일 주소를 입력해 주세요.",
                    "이메일을 보내지 못했습니다. 인터넷 연결을 확인한 후 다시 시도해 주세요.",
                    "승인 여부를 확인하지 못했습니다. 인터넷 연결을 확인한 후 다시 시도해 주세요.",
                    "시간 초과",
                    "승인 요청이 모두 만료되었습니다. 보호자의 이메일 주소를 다시 입력해 주세요.",
                    "이메일을 다시 보낼 수 있을 때까지 남은 시간:",
                    "분",
                    "1분",
                    "1분 미만");
        }
        // The fallback for null, for unknown codes and for anything other than exactly "ko",
        // including "ko-KR" or "KO".
        return new UiLocalization(ENGLISH,
                "Loading...",
                "Sending...",
                "Checking...",
                "Error",
                "Please enter a valid e-mail address.",
                "The e-mail could not be sent. Please check your connection and try again.",
                "The confirmation could not be checked. Please check your connection and try again.",
                "Time is up",
                "All confirmation requests have expired. Please enter your parent's e-mail address again.",
                "You can send the e-mail again in",
                "minutes",
                "1 minute",
                "less than a minute");
    }

    /**
     * "ko" or "en".
     */
    @NonNull
    public String getLanguage() {
        return language;
    }

    @NonNull
    public String getLoading() {
        return loading;
    }

    @NonNull
    public String getSending() {
        return sending;
    }

    @NonNull
    public String getChecking() {
        return checking;
    }

    @NonNull
    public String getError() {
        return error;
    }

    @NonNull
    public String getInvalidEmail() {
        return invalidEmail;
    }

    @NonNull
    public String getEmailSendError() {
        return emailSendError;
    }

    @NonNull
    public String getEmailCheckError() {
        return emailCheckError;
    }

    @NonNull
    public String getTimeout() {
        return timeout;
    }

    @NonNull
    public String getAllEmailsExpired() {
        return allEmailsExpired;
    }

    /**
     * Followed by the time left: "N minutes" (getMinutes), getOneMinute or getLessThanMinute.
     */
    @NonNull
    public String getCooldownExceeded() {
        return cooldownExceeded;
    }

    @NonNull
    public String getMinutes() {
        // With five minutes left, the pieces read "You can send the e-mail again in" followed by
        // "5 minutes".
        return minutes;
    }

    @NonNull
    public String getOneMinute() {
        // Used for exactly one minute, so that "1 minutes" is never built.
        return oneMinute;
    }

    @NonNull
    public String getLessThanMinute() {
        // Used when under a minute is left and a number would read as zero.
        return lessThanMinute;
    }
}
