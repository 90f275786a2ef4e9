/*
 * Drives the COPPA consent dialog: it picks the first page from stored emails, reacts to birthday,
 * email and check events from the view and web pages, and reports the final outcome through the
 * ResultReceiver. PageRouter decides which WebPage to show and calls back onPageChanged, which
 * renders it in the view. Sending and checking emails go through the CoppaIml singleton, and every
 * successful send is recorded in CoppaStorage so later checks can submit all stored tokens. The
 * view can be detached at any time, so asynchronous callbacks recheck it before touching the UI.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.OnResponseCallback;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSEmailToken;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRoteListener {

    private static final String TAG = "MRGSCoppaPresenter";
    private static final String EMAIL_REGEX = "^\\S+@\\S+\\.\\S+";
    /**
     * Five minutes in seconds (300), compared against differences of MRGS.timeUnix values in
     * sendEmailAgain.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    private final CoppaOptions coppaOptions;
    private final CoppaStorage storage;
    private final PageRouter pageRouter;
    private final ResultReceiver resultReceiver;
    /**
     * Main-looper handler used by closeDialog to post the close request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept only in memory; starting at 0 means the first resend after the presenter is created is
     * never blocked, since 0 + 300 minus the current time is negative.
     */
    private long lastSentEmailTimestamp = 0;
    /**
     * Email whose result is checked and which sendEmailAgain resends; set from storage on load,
     * replaced after every successful send and cleared when no stored token remains valid.
     */
    private Email currentActiveEmail = null;

    /**
     * Nulled by onDetach; every asynchronous callback rechecks it so late responses don't touch a
     * detached view.
     */
    private Contract.View view;

    CoppaPresenter(@NonNull Contract.View view, @NonNull CoppaOptions coppaOptions, @NonNull CoppaStorage storage, @NonNull ResultReceiver resultReceiver) {
        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = resultReceiver;

        // The router gets this presenter as its listener and answers page switches through
        // onPageChanged.
        pageRouter = new PageRouter(coppaOptions, this);
    }

    @Override
    public void loadContent() {
        if (view != null) {
            view.showLoader(coppaOptions.getUiLocalization().getLoading());
            // The loader stays up until the router's first onPageChanged hides it.
            currentActiveEmail = findLastUsedEmail();

            if (currentActiveEmail != null) { // we had email, so we should check result
                pageRouter.shouCheckResult(currentActiveEmail.getEmail());
            } else {
                pageRouter.showBirthday();
            }
        }
    }

    /**
     * Returns the stored email with the largest timestamp, or null when storage is empty; the
     * strict comparison keeps the earlier entry on a tie, e.g. timestamps 5, 9, 9 yield the first
     * 9.
     */
    @Nullable
    private Email findLastUsedEmail() {
        Email result = null;
        for (Email email : storage.readEmails()) {
            if (result == null || email.getTimestamp() > result.getTimestamp()) {
                result = email;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back navigates within the router first; only when no earlier page exists does it count
        // as the user closing, reported as a userClosed error.
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    private void closeDialog() {
        // Posting defers the close to the main looper; the view is checked when the task runs
        // because it may be detached by then.
        handler.post(() -> {
            if (view != null) {
                view.closeDialog();
            }
        });
    }

    @Override
    public void onShouldOverrideUrlLoading(@NonNull String url) {
        pageRouter.processUrl(url);
    }

    @Override
    public void onReceivedError(@NonNull IOException error) {
        Log.e(TAG, "WebView has exception, so we close dialog", error);
        // Any WebView load error ends the flow with an unknownError result.
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }

    @Override
    public void onPageChanged(@NonNull WebPage webPage) {
        if (view == null) return;
        Context context = view.getContext();
        if (context == null) return;

        // Any failure building or showing the page content ends the flow with unknownError instead
        // of leaving the loader or an empty dialog.
        try {
            view.hideLoader();

            String content = webPage.getContent(context);
            view.showPage(content);
        } catch (Throwable throwable) {
            Log.e(TAG, "Could not get a content page", throwable);
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
            closeDialog();
        }
    }

    @Override
    public void onBirthdayChanged(boolean isOverage) {
        if (view == null) return;
        // Three outcomes: an underage user sees the restrict page when restriction is enabled, an
        // overage user is accepted at once, and otherwise an underage user is asked for an email.
        if (coppaOptions.isRestrictEnabled() && !isOverage) {
            pageRouter.showRestrict();
        } else if (isOverage) {
            acceptAdultUser();
        } else {
            pageRouter.showEmail();
        }
    }

    private void acceptAdultUser() {
        if (view != null) {
            // Stored emails are cleared so a later loadContent starts from the birthday page
            // instead of the check page.
            storage.clearEmails();
            storage.trackAcceptedAdultUser();

            ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            view.closeDialog();
        }
    }

    @Override
    public void onHandleEmail(String email) {
        // Null or empty input is ignored silently; whitespace-only input passes this check, is
        // trimmed to an empty string and then fails the pattern.
        if (view == null || MRGSStringUtils.isEmpty(email)) return;

        view.hideKeyboard();

        email = email.trim();

        if (!Pattern.compile(EMAIL_REGEX).matcher(email).matches()) {
            showInvalidEmailAlert();
            return;
        }

        view.showLoader(coppaOptions.getUiLocalization().getSending());

        sendEmail(email, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult response) {
                // Starts the resend cooldown.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                    // Switches to the check page for the address the server returned.
                    pageRouter.shouCheckResult(response.getEmail());
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    @Override
    public void sendEmailAgain() {
        if (view == null || currentActiveEmail == null) return;

        // Example: sent at 1000 and retried at 1120 gives 1000 + 300 - 1120 = 180 seconds left, so
        // an alert is shown and nothing is sent.
        long secondsLeft = (lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN) - MRGS.timeUnix();
        if (secondsLeft > 0) { // cool down time isn't exceed yet
            showResendCoolDownEmailExceededAlert(secondsLeft);
            return;
        }

        view.showLoader(coppaOptions.getUiLocalization().getSending());

        sendEmail(currentActiveEmail.getEmail(), new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult response) {
                // Restarts the cooldown; unlike onHandleEmail, the page is not changed here.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    /**
     * Wraps the CoppaIml call so every successful send, first or repeated, updates
     * currentActiveEmail and appends a new Email entry to storage before the caller's callback
     * runs; failures pass straight through. A resend therefore adds another entry for the same
     * address.
     */
    private void sendEmail(@NonNull String email, @NonNull OnResponseCallback<MRGSSendEmailResult> callback) {
        ((CoppaIml) MRGSCOPPA.getInstance()).sendEmail(email, coppaOptions.getHtmlLocalization().getLanguage(), new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult response) {
                currentActiveEmail = Email.create(response.getEmail(), response.getToken());
                List<Email> emails = storage.readEmails();
                emails.add(currentActiveEmail);
                storage.writeEmails(emails);

                callback.onSuccess(response);
            }

            @Override
            public void onFailure(MRGSError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view == null) return;

        view.showLoader(coppaOptions.getUiLocalization().getChecking());

        // All stored tokens are checked together, not only currentActiveEmail's, so any earlier
        // request that was proceeded also counts.
        List<String> tokensOfEmails = MRGSCollections.map(storage.readEmails(), Email::getToken);

        ((CoppaIml) MRGSCOPPA.getInstance()).checkEmails(tokensOfEmails, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult response) {
                if (view == null) return;
                Context context = view.getContext();
                if (context == null) return;

                List<MRGSEmailToken> tokens = response.getTokens();

                // One proceeded token is enough to accept; the dialog then closes without hiding
                // the loader.
                if (hasProceedEmail(tokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                } else {
                    // Otherwise invalid tokens are dropped; while any remain, the user stays on
                    // the current page to check again later.
                    List<Email> updatedEmails = updateStoredEmails(tokens);
                    if (updatedEmails.isEmpty()) {
                        currentActiveEmail = null;

                        pageRouter.showEmail();
                        showAllEmailsExpiredAlert();
                    }
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }
        });
    }

    /**
     * True as soon as any token reports isProceeded; an empty list gives false.
     */
    private boolean hasProceedEmail(@NonNull List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears stored emails and records the acceptance before updating GDPR consent for the
     * configured app id and sending AGREEMENT_ACCEPTED to the receiver.
     */
    private void acceptAgreement(@NonNull Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context,
                false,
                true,
                coppaOptions.getAppId());

        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    /**
     * For each token marked not valid, the first cached email with the same token string is
     * collected; collected entries are then removed, the rest written back and returned. Tokens
     * with no matching cached email are ignored.
     */
    private List<Email> updateStoredEmails(@NonNull List<MRGSEmailToken> tokens) {
        List<Email> removedEmails = new ArrayList<>();

        List<Email> cachedEmails = storage.readEmails();
        for (MRGSEmailToken token : tokens) {
            if (token.isValid()) continue;

            for (Email email : cachedEmails) {
                if (email.getToken().equals(token.getToken())) {
                    removedEmails.add(email);
                    break;
                }
            }
        }
        cachedEmails.removeAll(removedEmails);
        storage.writeEmails(cachedEmails);
        return cachedEmails;
    }

    @Override
    public void onDetach() {
        // Only the view reference is dropped; pending network calls still finish and update
        // storage and fields.
        view = null;
    }

    private void showInvalidEmailAlert() {
        if (view != null) {
            String title = coppaOptions.getUiLocalization().getError();
            String message = coppaOptions.getUiLocalization().getInvalidEmail();
            view.showError(title, message);
        }
    }

    private void showEmailSendErrorAlert() {
        if (view != null) {
            String title = coppaOptions.getUiLocalization().getError();
            String message = coppaOptions.getUiLocalization().getEmailSendError();
            view.showError(title, message);
        }
    }

    private void showEmailCheckErrorAlert() {
        if (view != null) {
            String title = coppaOptions.getUiLocalization().getError();
            String message = coppaOptions.getUiLocalization().getEmailCheckError();
            view.showError(title, message);
        }
    }

    private void showAllEmailsExpiredAlert() {
        if (view != null) {
            String title = coppaOptions.getUiLocalization().getTimeout();
            String message = coppaOptions.getUiLocalization().getAllEmailsExpired();
            view.showError(title, message);
        }
    }

    private void showResendCoolDownEmailExceededAlert(long secondsLeft) {
        if (view != null) {
            UiLocalization uiLocalization = coppaOptions.getUiLocalization();
            String title = uiLocalization.getError();
            // Whole minutes left, e.g. 299 seconds gives 4 and the plural text, 119 gives 1 and
            // the singular text, 59 gives 0 and the less-than-a-minute text.
            long minutes = (secondsLeft / 60) % 60;
            String message = uiLocalization.getCooldownExceeded();
            if (minutes > 1) {
                message = message + " " + minutes + " " + uiLocalization.getMinutes();
            } else if (minutes == 1) {
                message = message + " " + uiLocalization.getOneMinute();
            } else {
                message = message + " " + uiLocalization.getLessThanMinute();
            }
            view.showError(title, message);
        }
    }
}
