/*
 * Checks that WebviewActivity loads the url extra into its WebView, shows the title extra in its
 * bar, and finishes when the bar's back button is clicked.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    @Test
    public void loadsTheUrlExtraUnderItsTitleAndBackCloses() {
        // The shadow WebView only records the url it was asked to load, so nothing is fetched from
        // the loopback address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("url", "http://127.0.0.1:1/terms.html")
                .putExtra("title", "Terms");
        ActivityController<WebviewActivity> c = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        WebviewActivity activity = c.get();

        WebView web = activity.findViewById(R.id.web_view);
        // The exact extra string must reach loadUrl unchanged.
        assertEquals("http://127.0.0.1:1/terms.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());

        activity.findViewById(R.id.bar_back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
