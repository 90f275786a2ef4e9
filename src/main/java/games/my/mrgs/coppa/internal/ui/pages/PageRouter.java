/*
 * The show methods build a WebPage from the options' file for each kind and the shared page texts,
 * then hand it to show. show keeps at most one page per kind in the pages stack and reports each
 * new top through onPageChanged. processUrl checks every request against the page on top, so
 * nothing is acted on until a page has been shown. goBack pops the top and reports the page
 * beneath it. Dates from the birthday page go through isOverage, so the listener only gets a yes
 * or a no.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the pages shown so far (back returns to the previous one) and turns what a page asks for
 * into the listener's calls. A page asks by navigating to a mrgscoppa: URL (the WebView hands
 * every navigation here instead of loading it):
 * <ul>
 *     <li>birthday page: mrgscoppa://birthday?date=YYYY-MM-DD (the value of an input of type date);
 *     the user is overage from the 13th birthday on</li>
 *     <li>e-mail page: mrgscoppa://email?address=ADDRESS (URI-encoded)</li>
 *     <li>check page: mrgscoppa://check (has the parent confirmed?) and mrgscoppa://resend</li>
 * </ul>
 * A request that is not the current page's own is ignored.
 */
public final class PageRouter {

    private static final String SCHEME = "mrgscoppa";
    private static final String ACTION_BIRTHDAY = "birthday";
    private static final String ACTION_EMAIL = "email";
    private static final String ACTION_CHECK = "check";
    private static final String ACTION_RESEND = "resend";
    private static final String PARAM_DATE = "date";
    private static final String PARAM_ADDRESS = "address";
    /**
     * Month and day may have one or two digits, so 2010-3-7 matches as well as 2010-03-07. The
     * year needs exactly four digits, and matches() in isOverage requires the whole trimmed string
     * to fit.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    private static final int COPPA_AGE = 13;

    private final CoppaOptions options;
    private final OnRoteListener listener;
    /**
     * The head of the deque (peek, and first in iteration) is the page shown now; push and pop
     * both work at that end.
     */
    private final Deque<WebPage> pages = new ArrayDeque<>();

    public PageRouter(@NonNull CoppaOptions options, @NonNull OnRoteListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public void showBirthday() {
        show(new WebPage(WebPage.Kind.BIRTHDAY, options.getBirthdayFile(), options.getHtmlLocalization()));
    }

    public void showEmail() {
        show(new WebPage(WebPage.Kind.EMAIL, options.getEmailFile(), options.getHtmlLocalization()));
    }

    /**
     * The page waiting for the parent's confirmation of the request sent to email.
     */
    public void shouCheckResult(@NonNull String email) {
        // The address goes into the page's values under VALUE_EMAIL, so it fills the check page's
        // {{email}} placeholder.
        show(new WebPage(WebPage.Kind.CHECK, options.getCheckFile(), options.getHtmlLocalization(),
                Collections.singletonMap(WebPage.VALUE_EMAIL, email)));
    }

    public void showRestrict() {
        show(new WebPage(WebPage.Kind.RESTRICT, options.getRestrictFile(), options.getHtmlLocalization()));
    }

    public boolean canGoBack() {
        // It takes more than one page, because the bottom page has nothing behind it.
        return pages.size() > 1;
    }

    /**
     * Shows the previous page again; does nothing on the first one.
     */
    public void goBack() {
        if (!canGoBack()) {
            return;
        }
        // pop drops the current page, and peek then gives the one that becomes current. canGoBack
        // above guarantees that peek is not null.
        pages.pop();
        listener.onPageChanged(pages.peek());
    }

    public void processUrl(@NonNull String url) {
        final Uri uri = Uri.parse(url);
        final WebPage current = pages.peek();
        // A URL of another scheme (compared case-insensitively), and any URL that arrives before
        // the first page is shown, is only logged.
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || current == null) {
            MRGSLog.d("MRGSCOPPA: navigation ignored: " + url);
            return;
        }
        // A URL with no host gives an empty action, which matches no request and ends in the last
        // branch.
        final String action = uri.getHost() == null ? "" : uri.getHost();
        final WebPage.Kind kind = current.getKind();
        // Each request counts only while its own page is on top, so a late URL from a page that
        // has been replaced never reaches the listener.
        if (ACTION_BIRTHDAY.equals(action) && kind == WebPage.Kind.BIRTHDAY) {
            final Boolean overage = isOverage(uri.getQueryParameter(PARAM_DATE));
            // Null from isOverage covers a missing parameter, a wrong format and a future date. In
            // each case the listener is not called and the page stays as it is.
            if (overage == null) {
                MRGSLog.error("MRGSCOPPA: not a date of birth: " + url);
                return;
            }
            listener.onBirthdayChanged(overage);
        } else if (ACTION_EMAIL.equals(action) && kind == WebPage.Kind.EMAIL) {
            // getQueryParameter gives the address decoded, or null when the parameter is absent;
            // either way it is passed on unchecked.
            listener.onHandleEmail(uri.getQueryParameter(PARAM_ADDRESS));
        } else if (ACTION_CHECK.equals(action) && kind == WebPage.Kind.CHECK) {
            listener.onCheckResult();
        } else if (ACTION_RESEND.equals(action) && kind == WebPage.Kind.CHECK) {
            listener.sendEmailAgain();
        } else {
            MRGSLog.d("MRGSCOPPA: " + url + " is not a request of the " + kind + " page");
        }
    }

    /**
     * A page of a kind already shown replaces it and the pages after it; any other goes on top.
     */
    private void show(WebPage page) {
        boolean shown = false;
        // Searches the whole stack for an earlier page of the same kind, not just the top.
        for (WebPage earlier : pages) {
            if (earlier.getKind() == page.getKind()) {
                shown = true;
                break;
            }
        }
        if (shown) {
            // Pops from the top until the earlier page itself is gone. With BIRTHDAY, EMAIL, CHECK
            // (CHECK on top), a new EMAIL pops CHECK and the old EMAIL and then lands on BIRTHDAY.
            // The loop always ends, because the search above proved such a page is there.
            while (pages.pop().getKind() != page.getKind()) {
                // drop the pages after it
            }
        }
        // The new page goes on top and becomes the one processUrl checks requests against.
        pages.push(page);
        listener.onPageChanged(page);
    }

    /**
     * True from the 13th birthday on, counted in the device's calendar; null for a missing,
     * malformed or future date.
     */
    @Nullable
    private static Boolean isOverage(@Nullable String date) {
        if (date == null) {
            return null;
        }
        final Matcher matcher = DATE.matcher(date.trim());
        if (!matcher.matches()) {
            return null;
        }
        final int year = Integer.parseInt(matcher.group(1));
        final int month = Integer.parseInt(matcher.group(2));
        final int day = Integer.parseInt(matcher.group(3));
        // Only the ranges are checked here, not how many days the month has.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        final Calendar today = Calendar.getInstance();
        final int todayYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to compare it with the date's 1-based month.
        final int todayMonth = today.get(Calendar.MONTH) + 1;
        final int todayDay = today.get(Calendar.DAY_OF_MONTH);
        // Age in whole years. Birth year Y-13, month 5, day 11, with today in year Y, month 5, day
        // 10, gives 13 less 1 = 12, because the birthday has not come yet, so the user is not
        // overage. On day 11 the age stays 13.
        int age = todayYear - year;
        if (todayMonth < month || (todayMonth == month && todayDay < day)) {
            age--;
        }
        // A negative age can only come from a date after today.
        if (age < 0) {
            return null;
        }
        return age >= COPPA_AGE;
    }

    /**
     * What the pages lead to.
     */
    public interface OnRoteListener {

        /**
         * page is now the one to show.
         */
        void onPageChanged(@NonNull WebPage page);

        /**
         * The user gave a date of birth.
         */
        void onBirthdayChanged(boolean isOverage);

        /**
         * The user gave a parent's e-mail address (as typed; may be empty).
         */
        void onHandleEmail(String email);

        /**
         * The user asks to mail the confirmation request again.
         */
        void sendEmailAgain();

        /**
         * The user asks whether the parent has confirmed.
         */
        void onCheckResult();
    }
}
