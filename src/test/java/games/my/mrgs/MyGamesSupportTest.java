package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import engine.NativeCalls;

import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.MRGSMyGamesSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The support as the engine bridge uses it (the widget needs the SDK's current activity: alone in its class). */
@RunWith(RobolectricTestRunner.class)
public class MyGamesSupportTest {

    @Test
    public void unreadAnswersAreCountedAndTheWidgetOpensOnTheCategory() throws Exception {
        SdkRun.start();
        MRGSUsers.getInstance().setUserId("player-7");
        // The server reports 3 unread answers for player-7.
        SdkRun.server.setSupportUnread("player-7", 3);

        // As MRGServiceCpp.checkMyComSupportTickets, before its native onMyComSupportTicketResponse.
        List<String> answers = new ArrayList<>();
        // The callback gets the count and an error; a success comes through as "3 null".
        MRGSMyGamesSupport.getInstance().checkTickets((count, error) -> answers.add(count + " " + error));
        SdkRun.await(() -> !answers.isEmpty());
        assertEquals(List.of("3 null"), answers);
        // awaitActions waits for one "SupportCheckTickets" action sent to the server and checks
        // the user id in its JSON.
        assertEquals("player-7", SdkRun.awaitActions("SupportCheckTickets", 1).get(0).json().getString("userId"));

        MRGServiceCpp.openMyComSupportWithCategoryAndText("payments", "my gems are gone");
        SdkRun.idle();
        Intent widget = shadowOf(SdkRun.activity).getNextStartedActivity();
        assertEquals(MRGSMyGamesSupportActivity.class.getName(), widget.getComponent().getClassName());
        String url = widget.getStringExtra("games.my.mrgs.support.URL");
        assertTrue(url, url.startsWith(SdkRun.server.host() + "pub/supportWidget.php?"));
        Uri page = Uri.parse(url);
        assertEquals(SdkRun.APP_ID, page.getQueryParameter("appId"));
        assertEquals("player-7", page.getQueryParameter("userId"));
        // The category "payments" becomes the page parameter "category/payments"; the text is not
        // checked here.
        assertEquals("category/payments", page.getQueryParameter("page"));

        // The screen Android resolves the widget to, over the game; the player closes it.
        ResolveInfo screen = SdkRun.activity.getPackageManager().resolveActivity(widget, 0);
        // Confirms the intent resolves to the support activity, so the activity is declared where
        // Android can find it.
        assertEquals(MRGSMyGamesSupportActivity.class.getName(), screen.activityInfo.name);
        // Pauses the game, shows the widget over it, then closes the widget and resumes the game,
        // in the order Android would.
        SdkRun.controller.pause();
        ActivityController<MRGSMyGamesSupportActivity> shown = Robolectric.buildActivity(MRGSMyGamesSupportActivity.class, widget).setup();
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        SdkRun.controller.resume();
        // The close reaches the engine as one onMyComSupportClose call with no arguments.
        assertEquals(List.of("onMyComSupportClose[]"), SdkRun.await(() -> NativeCalls.named("onMyComSupportClose").isEmpty()
                ? null : NativeCalls.named("onMyComSupportClose")));

        // Opened again, its page answers with a server error.
        MRGServiceCpp.openMyComSupport();
        SdkRun.idle();
        shown = Robolectric.buildActivity(MRGSMyGamesSupportActivity.class, shadowOf(SdkRun.activity).getNextStartedActivity()).setup();
        // The web view is the first child of the activity's content view.
        WebView view = (WebView) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        // The 500 is reported for the widget's main page, using the URL from the first opening.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, mainPage(url),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        shown.pause().stop().destroy();
        String error = String.valueOf(SdkRun.await(() -> NativeCalls.named("onMyComSupportError").isEmpty()
                ? null : NativeCalls.named("onMyComSupportError")));
        // The error text includes the HTTP status and reason phrase.
        assertTrue(error, error.contains("answered HTTP 500 Server Error"));
    }

    /** The WebView's request for the widget's page itself. */
    private static WebResourceRequest mainPage(String url) {
        // Returns true from isForMainFrame, so the error concerns the widget page itself rather
        // than one of its sub-resources.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
