/*
 * Shows home fragments that have no footer tab by hiding the projects tab and adding the fragment
 * to content_frame, then presses their buttons and checks the intents home starts. A launch before
 * each test provides the HomeActivity, and end destroys it and stops the sync service. show is
 * public and static so other tests, such as the explore test, reuse it.
 */
package com.dorvoto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dorvoto.R;
import com.dorvoto.sync.SyncServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home fragments that have no footer tab, each shown in the home screen in the tab's place.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> started;
    private HomeActivity home;

    @Before
    public void launch() throws Exception {
        started = HomeActivityTest.launch(app);
        home = (HomeActivity) started.get();
    }

    @After
    public void end() throws Exception {
        started.pause().stop().destroy();
        SyncServiceTest.endSyncService();
    }

    /** Shows the fragment in place of the projects tab, as HomeActivity shows a tab's fragment. */
    public static <T extends HomeActivity.HomeFragment> T show(HomeActivity home, T fragment) {
        FragmentManager fragments = home.getSupportFragmentManager();
        // commitNow applies the hide and the add at once, so the title check right after already
        // sees the new fragment. The tag is the class's canonical name, the same form used to find
        // the projects tab.
        fragments.beginTransaction().hide(fragments.findFragmentByTag(ProjectsTabFragment.class.getCanonicalName()))
                .add(R.id.content_frame, fragment, fragment.getClass().getCanonicalName()).commitNow();
        assertEquals(home.getString(fragment.getTitleResId()), home.getTitle());
        return fragment;
    }

    /**
     * Returns the next intent started from home, or null if the click started nothing.
     */
    private Intent click(Fragment fragment, int button) {
        fragment.getView().findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String tweet(Intent intent) {
        // Fails unless the intent is a tweet intent; the text query parameter is returned decoded
        // by Uri.getQueryParameter.
        assertTrue(intent.getDataString().startsWith("https://twitter.com/intent/tweet?"));
        return intent.getData().getQueryParameter("text");
    }

    @Test
    public void winPadAndExtraFeaturesLinkOut() {
        assertEquals("I want to win a DorvoTo sketch pad!", tweet(click(show(home, new HomeWinPadFragment()), R.id.tweet_to_win)));
        Intent studio = click(show(home, new HomeExtraFeaturesFragment()), R.id.go_to_marvel_button);
        assertEquals(Intent.ACTION_VIEW, studio.getAction());
        assertEquals("http://www.studio.example", studio.getDataString());
    }

    @Test
    public void feedbackAnswerTakesTheQuestionsPlace() {
        Fragment root = show(home, new HomeFeedbackRootFragment());
        root.getView().findViewById(R.id.feedbackPositive).performClick();
        // Runs any transaction the click queued, so the positive fragment can be found and is
        // visible while root is hidden.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment positive = home.getSupportFragmentManager().findFragmentByTag(HomeFeedbackPosFragment.class.getCanonicalName());
        assertTrue(positive.isVisible() && root.isHidden());
        assertEquals("I love prototyping with DorvoTo!", tweet(click(positive, R.id.tweet_positive_btn)));
        assertEquals("market://details?id=" + app.getPackageName(), click(positive, R.id.review_btn).getDataString());

        // Answering negatively afterwards hides the positive fragment and shows the negative one;
        // root's view is still reachable while it is hidden.
        root.getView().findViewById(R.id.feedbackNegative).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment negative = home.getSupportFragmentManager().findFragmentByTag(HomeFeedbackNegFragment.class.getCanonicalName());
        assertTrue(negative.isVisible() && positive.isHidden());
        assertEquals("@dorvoto ", tweet(click(negative, R.id.tweet_negative_btn)));
        assertEquals("mailto:feedback@dorvoto.example", click(negative, R.id.email_negative_btn).getDataString());
    }
}
