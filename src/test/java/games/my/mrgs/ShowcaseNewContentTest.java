/*
 * Checks when the new-content count reaches the listener set by Showcases.initGameCentre, which
 * records "new N" lines. setUp adds two campaigns to the server. The first test shows that the
 * count is reported again on each return until the banners have been shown, and not after that.
 * The second shows that a count found while no listener is set is delivered once when a listener
 * is set, even if it is set twice.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.showcase.MRGSShowcase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Rules of the new-content count MRGServiceCpp.initGameCentre's listener hears. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseNewContentTest {

    private Showcases.Listener listener;

    @Before
    public void setUp() throws Exception {
        listener = Showcases.initGameCentre();
        SdkRun.server.addShowcaseCampaign(SdkRun.APP_ID, "banner-1", 101, Showcases.png(0xFF0000));
        SdkRun.server.addShowcaseCampaign(SdkRun.APP_ID, "banner-2", 102, Showcases.png(0x00FF00));
    }

    @Test
    public void bannersShownAreNotNewAgain() throws Exception {
        Showcases.reloadFromServer();
        listener.await("new 2");

        // Not shown yet: coming back reports them again.
        Showcases.comeBack();
        // await takes the whole list expected so far: the first report and the one from coming
        // back.
        listener.await("new 2", "new 2");

        MRGSShowcase.getInstance().showContent();
        SdkRun.idle();
        // After showContent the banners count as seen, so coming back adds no line and calls still
        // holds two entries.
        Showcases.comeBack();
        assertEquals(List.of("new 2", "new 2"), listener.calls);
    }

    @Test
    public void countFoundBeforeTheListenerIsSetIsHeardOnceWhenItIs() throws Exception {
        // With the listener cleared, the count found by the reload has nobody to hear it and is
        // held.
        MRGSShowcase.getInstance().setNewContentListener(null);
        // Earlier tests in this JVM may have sent checks already, so the wait targets one more
        // than the current number.
        int checks = SdkRun.server.actions("iuas_check_roller").size();
        Showcases.reloadFromServer();
        SdkRun.awaitActions("iuas_check_roller", checks + 1);
        // canShowContent turning true shows the reload finished before the listener is set.
        SdkRun.await(() -> MRGSShowcase.getInstance().canShowContent());

        MRGSShowcase.getInstance().setNewContentListener(listener);
        // Setting the same listener again must not deliver the held count a second time, so only
        // one line is expected.
        MRGSShowcase.getInstance().setNewContentListener(listener);
        assertEquals(List.of("new 2"), listener.calls);
    }
}
