/*
 * Drives Play Games leaderboards through the MCSocialCpp bridge against PlayGamesStandIn, seeded
 * with two leaderboards and five arena scores in which the signed-in player g-400 holds 100. After
 * login the test opens a leaderboard screen, lists the leaderboards and submits 600. It then reads
 * the player's own score, a window of scores around the player, the top page and the page after
 * it. Each bridge call answers through a native callback recorded in NativeCalls, so every step
 * waits for the expected callback count with await before parsing the result with found.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.games.PlayGamesStandIn;
import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Play Games leaderboards through the social bridge. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesLeaderboardsTest {
    private static final int GOOGLE_GAMES = MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue();

    @Test
    public void leaderboardsAreShownListedAndScored() throws Exception {
        System.setProperty("mrgs.moduleSettings", "{\"GoogleGames\": {\"clientId\": \"gg-client\", \"enable\": true}}");
        PlayGamesStandIn.reset();
        PlayGamesStandIn.setSignedInAccount("g-400", "Dee", "id-token-400", "code-400");
        PlayGamesStandIn.registerLeaderboard("lb.arena", "Arena", true);
        PlayGamesStandIn.registerLeaderboard("lb.speed", "Speedrun", false);
        PlayGamesStandIn.addScore("lb.arena", "p1", "Pia", 900);
        PlayGamesStandIn.addScore("lb.arena", "p2", "Pol", 700);
        PlayGamesStandIn.addScore("lb.arena", "p3", "Pam", 500);
        PlayGamesStandIn.addScore("lb.arena", "g-400", "Dee", 100);
        PlayGamesStandIn.addScore("lb.arena", "p4", "Pat", 50);
        SdkRun.start();
        MCSocialCpp.gamesLogin(GOOGLE_GAMES, false);
        SdkRun.await(() -> !NativeCalls.named("onLoginSuccess").isEmpty());
        NativeCalls.calls.clear();

        MCSocialCpp.gamesShowLeaderboard("lb.arena");
        Intent screen = SdkRun.await(() -> shadowOf(SdkRun.activity).getNextStartedActivity());
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", screen.getAction());
        assertEquals("lb.arena", screen.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        MCSocialCpp.gamesGetLeaderboardList(true);
        assertEquals(List.of("lb.arena", "lb.speed"), found("id=([^,]+)", await("onGamesLeaderboardListSuccess", 1).get(0)));

        MCSocialCpp.gamesSubmitScore("lb.arena", 600);
        assertEquals(List.of("onGamesSubmitScoreSuccess[lb.arena, 600]"), await("onGamesSubmitScoreSuccess", 1));
        assertEquals(Long.valueOf(600), PlayGamesStandIn.getPlayerScore("lb.arena"));

        // After the submit the arena holds 900, 700, 600, 500, 50, so g-400 is rank 3. The
        // trailing 4 asserted below matches the number the login callbacks carry.
        MCSocialCpp.gamesGetCurrentPlayerScore("lb.arena", 2, 0);
        String current = await("onGamesCurrentPlayerScoreSuccess", 1).get(0);
        assertTrue(current, current.contains("playerId=g-400, rank=3, displayRank=3rd, rawScore=600"));
        assertTrue(current, current.endsWith(", 4]"));

        // Three entries centred on the player at rank 3, with its neighbours at ranks 2 and 4 on
        // either side.
        MCSocialCpp.gamesGetScores("lb.arena", 2, 2, 0, 3, true);
        String centred = await("onGamesScoreListSuccess", 1).get(0);
        assertTrue(centred, centred.startsWith("onGamesScoreListSuccess[lb.arena, 2, "));
        assertEquals(List.of("p2", "g-400", "p3"), found("playerId=([^,]+)", centred));

        MCSocialCpp.gamesGetScores("lb.arena", 1, 2, 0, 2, true);
        String top = await("onGamesScoreListSuccess", 2).get(1);
        assertTrue(top, top.startsWith("onGamesScoreListSuccess[lb.arena, 1, "));
        assertEquals(List.of("p1", "p2"), found("playerId=([^,]+)", top));

        // The engine asks for the page after the top one with the cursor it was given.
        String cursor = found("\\], ([0-9a-f-]{36}), 4\\]$", top).get(0);
        // The page after p1 and p2 arrives with the earlier entries in front, so this callback
        // lists all four entries loaded so far.
        MCSocialCpp.gamesGetMoreScores(cursor, 2, 0);
        String more = await("onGamesScoreListSuccess", 3).get(2);
        assertEquals(List.of("p1", "p2", "g-400", "p3"), found("playerId=([^,]+)", more));
        assertTrue(NativeCalls.named("onGamesScoreListError").isEmpty());
    }

    /**
     * Collects capture group 1 of every match, in order; no match gives an empty list, on which
     * get(0) throws.
     */
    private static List<String> found(String regex, String call) {
        List<String> groups = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(call);
        while (matcher.find()) {
            groups.add(matcher.group(1));
        }
        return groups;
    }

    /**
     * Returns every call of that name once at least count have arrived, so index count - 1 is the
     * newest; returning null keeps SdkRun.await waiting.
     */
    private static List<String> await(String name, int count) throws InterruptedException {
        return SdkRun.await(() -> NativeCalls.named(name).size() >= count ? NativeCalls.named(name) : null);
    }
}
