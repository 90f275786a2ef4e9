/*
 * Opens the showcase while the server has no banners and checks it shows an AlertDialog, closes on
 * its positive button and never reports a show. showContent starts ShowcaseActivity from the
 * game's activity; Robolectric only records that start, so the test takes the started intent and
 * builds the activity from it.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** openGameCentre with no banners on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseEmptyTest {

    @Test
    public void withoutBannersTheShowcaseSaysThereAreNoneAndClosing() throws Exception {
        Showcases.Listener listener = Showcases.initGameCentre();

        MRGSShowcase.getInstance().showContent();
        SdkRun.idle();
        Intent started = shadowOf(SdkRun.activity).getNextStartedActivity();
        ActivityController<ShowcaseActivity> shown = Robolectric.buildActivity(ShowcaseActivity.class, started).setup();
        // The dialog is looked for only once two roller checks have reached the server.
        SdkRun.awaitActions("iuas_check_roller", 2);
        // getLatestDialog is null until a dialog has been created, so await polls until one
        // exists.
        Dialog noAds = SdkRun.await(ShadowDialog::getLatestDialog);
        assertTrue(noAds instanceof AlertDialog && noAds.isShowing());

        ((AlertDialog) noAds).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the listener has heard the showcase close.
        listener.await("closed");
        assertTrue(shown.get().isFinishing());
        // With nothing shown, no iuas_show_roller request may have been sent.
        assertEquals(0, SdkRun.server.actions("iuas_show_roller").size());
    }
}
