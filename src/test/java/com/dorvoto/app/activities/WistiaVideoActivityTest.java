/*
 * Starts WistiaVideoActivity under Robolectric with a video id extra and checks that the first
 * view in its content frame is a WebView whose last loaded URL is the Wistia iframe embed URL
 * ending in that id.
 */
package com.dorvoto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WistiaVideoActivityTest {

    @Test
    public void loadsTheVideosPage() {
        Intent intent = new Intent().putExtra("wistia-video-id", "abc123");
        // setup() takes the activity through create, start and resume, so the page load has
        // already been asked for when the URL is read.
        WistiaVideoActivity activity = Robolectric.buildActivity(WistiaVideoActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://fast.wistia.net/embed/iframe/abc123", shadowOf(page).getLastLoadedUrl());
    }
}
