/*
 * onCreate builds the layout in code: a FrameLayout holding the WebView with a close button on
 * top. The InAppAction comes from the "action" extra.
 */
package com.evdenor.manager.iam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evdenor.manager.DrawableIds;
import com.evdenor.manager.inapp.InAppAction;

/**
 * Shows an in-app message's HTML in a WebView, with a close button that finishes the screen.
 */
public class EvdeNorMessageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppAction action = (InAppAction) getIntent().getSerializableExtra("action");
        // Without an action there is nothing to show, so the screen closes at once.
        if (action == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        WebView webView = new WebView(this);
        // The null base URL gives the page a blank origin, so relative links and resources in the
        // HTML do not resolve.
        webView.loadDataWithBaseURL(null, action.getHtml(), "text/html", "UTF-8", null);
        root.addView(webView);

        ImageButton close = new ImageButton(this);
        close.setImageResource(DrawableIds.evdenor_ic_close);
        close.setContentDescription("Close");
        close.setOnClickListener(v -> finish());
        // The button is added after the WebView, so the FrameLayout draws it over the page in the
        // top end corner.
        root.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
    }
}
