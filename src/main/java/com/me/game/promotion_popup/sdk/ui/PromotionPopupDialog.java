/*
 * Builds the popup's view tree in code: a vertical LinearLayout holding the image at index 0 and
 * the close button at index 1. TestSupport.popupImage and the dialog tests reach into the layout
 * by those indexes. Tapping the image hands the target URL to PromotionPopupPresenter.openTarget,
 * together with a browser-launching action and dismiss.
 */
package com.me.game.promotion_popup.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The popup: the promotion image, which opens the target URL in the browser when tapped, above a
 * close button.
 */
public final class PromotionPopupDialog extends Dialog {
    public PromotionPopupDialog(Activity activity, Bitmap image, String targetUrl) {
        super(activity);
        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView imageView = new ImageView(activity);
        // Lets the view size itself to the bitmap's aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(view -> PromotionPopupPresenter.openTarget(
                targetUrl,
                url -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))),
                this::dismiss));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(view -> dismiss());

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView);
        layout.addView(close);
        setContentView(layout);
    }
}
