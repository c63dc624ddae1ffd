package com.me.game.promotion_popup.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run: Robolectric plays the Android host and creates PromotionApplication from the
 * manifest; this class does the host app's part against the server that popup.api.base.url names.
 * Left out of the plain test run; started with -Dtest=PromotionPopupExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionPopupExample {
    @Test
    public void run() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog popup = TestSupport.awaitPopup(30_000);
        if (popup == null) {
            System.out.println("No popup came within 30 s.");
            return;
        }
        ImageView image = TestSupport.popupImage(popup);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        System.out.println("Popup shown with an image of " + bitmap.getWidth() + "x" + bitmap.getHeight());
        image.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        System.out.println("The tap opened " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getData()));
        System.out.println("Popup gone after the tap: " + !popup.isShowing());
    }
}
