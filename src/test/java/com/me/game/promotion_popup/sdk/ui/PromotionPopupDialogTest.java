/*
 * Shows a PromotionPopupDialog with a blank 40x30 bitmap on a Robolectric activity before each
 * test, then checks both ways it closes. Tapping the image starts a VIEW intent for the target URL
 * and dismisses the popup, even when no activity can handle that intent. Tapping the close button
 * also dismisses it.
 */
package com.me.game.promotion_popup.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import com.me.game.promotion_popup.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromotionPopupDialogTest {
    private Activity activity;
    private PromotionPopupDialog popup;

    @Before
    public void showPopup() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        popup = new PromotionPopupDialog(activity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "https://promo.test/");
        popup.show();
    }

    @Test
    public void aTapOpensTheTargetInTheBrowserAndDismisses() {
        TestSupport.popupImage(popup).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://promo.test/"), opened.getData());
        assertFalse(popup.isShowing());
    }

    @Test
    public void aTapDismissesEvenWhenNoBrowserOpens() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no installed activity handles, as a device without a browser would. The popup must
        // still dismiss.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestSupport.popupImage(popup).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(popup.isShowing());
    }

    @Test
    public void theWordedCloseControlDismisses() {
        // The close button is the image's sibling at index 1 in the dialog's layout.
        Button close = (Button) ((ViewGroup) TestSupport.popupImage(popup).getParent()).getChildAt(1);
        // This checks only that the button has some label, not its wording.
        assertFalse(close.getText().toString().isEmpty());
        assertTrue(popup.isShowing());
        close.performClick();
        assertFalse(popup.isShowing());
    }
}
