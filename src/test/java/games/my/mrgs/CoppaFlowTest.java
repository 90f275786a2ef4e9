package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.coppa.MRGSCOPPA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The COPPA flow: the dialog's pages, driven as the pages' links would drive it. */
@RunWith(RobolectricTestRunner.class)
public class CoppaFlowTest {

    /**
     * The fragment tag of the dialog; a null lookup under it means the dialog has closed.
     */
    private static final String DIALOG_TAG = "MRGSCOPPADialog";
    /**
     * Filled by the flow callback with "reason error"; the test waits for it to become non-empty.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void childNeedsParentsConfirmationAndAnAdultPassesAfterAnAgreementUpdate() throws Exception {
        SdkRun.start();
        // Agreement version 1; raising it to 2 later is what makes the flow show again after it
        // was accepted.
        SdkRun.server.setCompliance(SdkRun.APP_ID, true, 1, "MY.GAMES");
        MRGSCOPPA.getInstance().setUp(SdkRun.APP_ID, SdkRun.SECRET);

        show();
        WebView page = awaitPage("Date of birth");
        // A birthday eight years back counts as a child, so the next page asks for a parent's
        // permission.
        tap(page, "mrgscoppa://birthday?date=" + LocalDate.now().minusYears(8));
        awaitPage("Parent's permission");
        // The @ is percent-encoded as %40 in the URL; the decoded address must show on the next
        // page and be sent in the create request.
        tap(page, "mrgscoppa://email?address=parent%40example.com");
        awaitPage("parent@example.com");
        JSONObject created = awaitRequest("email/create/").json();
        assertEquals("parent@example.com", created.getString("email"));

        // The server reports one confirmed address, so the check below finds a confirmed parent.
        assertEquals(1, SdkRun.server.confirmParentEmail("parent@example.com"));
        // The check sends the tokens from email/create to email/check; with the email confirmed,
        // the result is AGREEMENT_ACCEPTED with a null error and the dialog closes.
        tap(page, "mrgscoppa://check");
        SdkRun.await(() -> !results.isEmpty());
        assertEquals(List.of("AGREEMENT_ACCEPTED null"), results);
        assertEquals(1, awaitRequest("email/check/").json().getJSONArray("tokens").length());
        assertTrue(SdkRun.await(() -> SdkRun.activity.getFragmentManager().findFragmentByTag(DIALOG_TAG) == null));

        // A new agreement version asks again; an adult's birthday ends the flow.
        SdkRun.server.setCompliance(SdkRun.APP_ID, true, 2, "MY.GAMES");
        results.clear();
        show();
        page = awaitPage("Date of birth");
        // A birthday thirty years back is an adult, so the flow ends at once with USER_OVERAGED.
        tap(page, "mrgscoppa://birthday?date=" + LocalDate.now().minusYears(30));
        SdkRun.await(() -> !results.isEmpty());
        assertEquals(List.of("USER_OVERAGED null"), results);
    }

    private void show() {
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(SdkRun.activity,
                (result, error) -> results.add(result.getReason() + " " + error));
    }

    /** The dialog's WebView once it shows a page containing text. */
    private static WebView awaitPage(String text) throws InterruptedException {
        WebView web = SdkRun.await(() -> {
            Fragment dialog = SdkRun.activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (dialog == null || dialog.getView() == null) {
                return null;
            }
            // Relies on the WebView being the first child of the dialog's root ViewGroup.
            WebView view = (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
            // Only the last loadDataWithBaseURL call is checked, so the text must be on the page
            // shown now.
            return loaded != null && loaded.data.contains(text) ? view : null;
        });
        assertTrue("no page with " + text, web != null);
        return web;
    }

    /** The page navigates to url, as its link or script would; the client hands it over after a delay. */
    private static void tap(WebView page, String url) {
        // true means the client handles the mrgscoppa URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        // 200 ms on the main looper covers the client's delay before it acts on the URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static StandInServer.Request awaitRequest(String endpoint) throws InterruptedException {
        String path = "/api/" + SdkRun.APP_ID + "/" + endpoint;
        return SdkRun.await(() -> {
            // Locks the list while iterating, because the server thread appends to it.
            synchronized (SdkRun.server.requests) {
                for (StandInServer.Request request : SdkRun.server.requests) {
                    if (request.path.equals(path)) {
                        return request;
                    }
                }
            }
            return null;
        });
    }
}
