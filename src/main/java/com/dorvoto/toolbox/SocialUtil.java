/*
 * Builds intents for email feedback, a tweet, the store listing and a share chooser, all from
 * string resources. Each one goes through a single helper that starts it and does nothing when no
 * app can take it.
 */
package com.dorvoto.toolbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvoto.R;

/**
 * The app's outgoing social actions: feedback by email, tweets, sharing and the store review.
 * Each starts an external intent.
 */
public class SocialUtil {

    public static void emailMarvelFeedback(Context context) {
        // ACTION_SENDTO with a mailto URI keeps the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.social_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.social_feedback_subject));
        start(context, intent);
    }

    public static void tweetMarvelFeedback(Context context) {
        tweet(context, R.string.social_feedback_tweet_query);
    }

    /**
     * queryRes holds the tweet's URL query, e.g. "text=...".
     */
    public static void tweet(Context context, int queryRes) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?" + context.getString(queryRes))));
    }

    public static void reviewMarvel(Context context) {
        // Opens the store page for this app, found by its own package name.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static void shareMarvel(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.social_share_text));
        // The chooser asks the user every time instead of using a default app.
        start(context, Intent.createChooser(intent, context.getString(R.string.social_share_title)));
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity requires NEW_TASK, so the
        // flag is added only in that case.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle this action.
        }
    }
}
