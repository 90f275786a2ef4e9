package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.achievement.Achievement;
import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Play Games achievements through the social bridge. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesAchievementsTest {
    private static final int GOOGLE_GAMES = MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue();

    @Test
    public void achievementsAreShownListedAndChanged() throws Exception {
        // Enables the GoogleGames module with a client id for this run; it is set before
        // SdkRun.start.
        System.setProperty("mrgs.moduleSettings", "{\"GoogleGames\": {\"clientId\": \"gg-client\", \"enable\": true}}");
        PlayGamesStandIn.reset();
        PlayGamesStandIn.setSignedInAccount("g-300", "Cid", "id-token-300", "code-300");
        PlayGamesStandIn.registerAchievement("ach.win", "Win", "Win a battle", Achievement.STATE_REVEALED);
        PlayGamesStandIn.registerAchievement("ach.secret", "Secret", "Find the cave", Achievement.STATE_HIDDEN);
        // Incremental entries take the total and then the current steps: ach.kills starts at 0 of
        // 10 and ach.coins at 10 of 100, as the coins entry read back below confirms.
        PlayGamesStandIn.registerIncrementalAchievement("ach.kills", "Hunter", "Defeat 10 foes", 10, 0, Achievement.STATE_REVEALED);
        PlayGamesStandIn.registerIncrementalAchievement("ach.coins", "Rich", "Collect 100 coins", 100, 10, Achievement.STATE_REVEALED);
        SdkRun.start();
        MCSocialCpp.gamesLogin(GOOGLE_GAMES, false);
        SdkRun.await(() -> !NativeCalls.named("onLoginSuccess").isEmpty());
        // Cleared so the login callbacks do not count toward the waits and emptiness checks below.
        NativeCalls.calls.clear();

        MCSocialCpp.gamesShowAchievements();
        Intent screen = SdkRun.await(() -> shadowOf(SdkRun.activity).getNextStartedActivity());
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.getAction());

        MCSocialCpp.gamesGetAchievementList(true);
        List<String> list = SdkRun.await(() -> NativeCalls.named("onGamesAchievementListSuccess").isEmpty() ? null : NativeCalls.named("onGamesAchievementListSuccess"));
        // The whole list, hidden entry included, arrives in a single success callback. Type 0 is a
        // standard achievement and type 1 an incremental one; state 1 is revealed.
        assertEquals(1, list.size());
        assertTrue(list.get(0), list.get(0).contains("{id=ach.win, name=Win, description=Win a battle, type=0, state=1,"));
        assertTrue(list.get(0), list.get(0).contains("{id=ach.secret,") && list.get(0).contains("{id=ach.kills,"));
        assertTrue(list.get(0), list.get(0).contains("{id=ach.coins, name=Rich, description=Collect 100 coins, type=1, state=1, currentSteps=10, totalSteps=100}"));

        MCSocialCpp.gamesAchievementAction(1, "ach.win", 0);
        MCSocialCpp.gamesAchievementAction(2, "ach.secret", 0);
        MCSocialCpp.gamesAchievementAction(3, "ach.kills", 4);
        MCSocialCpp.gamesAchievementAction(4, "ach.coins", 100);
        // The four actions complete independently, so the test waits for all four and compares
        // them as a set, ignoring order.
        SdkRun.await(() -> NativeCalls.named("onGamesAchievementActionSuccess").size() == 4);
        assertEquals(Set.of("onGamesAchievementActionSuccess[1, ach.win]", "onGamesAchievementActionSuccess[2, ach.secret]",
                        "onGamesAchievementActionSuccess[3, ach.kills]", "onGamesAchievementActionSuccess[4, ach.coins]"),
                new HashSet<>(NativeCalls.named("onGamesAchievementActionSuccess")));
        assertTrue(NativeCalls.named("onGamesAchievementActionError").isEmpty());
        assertEquals(Achievement.STATE_UNLOCKED, PlayGamesStandIn.getAchievementState("ach.win"));
        assertEquals(Achievement.STATE_REVEALED, PlayGamesStandIn.getAchievementState("ach.secret"));
        assertEquals(4, PlayGamesStandIn.getAchievementCurrentSteps("ach.kills"));
        assertEquals(Achievement.STATE_UNLOCKED, PlayGamesStandIn.getAchievementState("ach.coins"));
    }
}
