package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.MRGSMyGamesSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The support as the engine bridge uses it (the widget needs the SDK's current activity: alone in its class). */
@RunWith(RobolectricTestRunner.class)
public class MyGamesSupportTest {

    @Test
    public void unreadAnswersAreCountedAndTheWidgetOpensOnTheCategory() throws Exception {
        SdkRun.start();
        MRGSUsers.getInstance().setUserId("player-7");
        SdkRun.server.setSupportUnread("player-7", 3);

        // As MRGServiceCpp.checkMyComSupportTickets, before its native onMyComSupportTicketResponse.
        List<String> answers = new ArrayList<>();
        MRGSMyGamesSupport.getInstance().checkTickets((count, error) -> answers.add(count + " " + error));
        SdkRun.await(() -> !answers.isEmpty());
        assertEquals(List.of("3 null"), answers);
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
        assertEquals("category/payments", page.getQueryParameter("page"));
    }
}
