/*
 * Negative-feedback page of the home screen. It inflates its layout and registers itself as click
 * listener on two buttons. In onClick it branches on the tapped view's id, logs an analytics event
 * and hands off to SocialUtil to either tweet or email feedback, passing the hosting activity as
 * the Context.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.toolbox.SocialUtil;

public class HomeFeedbackNegFragment extends HomeActivity.HomeFragment implements View.OnClickListener {

    @Override
    public int getTitleResId() {
        return R.string.home_title_feedback;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_feedback_neg, container, false);

        view.findViewById(R.id.tweet_negative_btn).setOnClickListener(this);
        view.findViewById(R.id.email_negative_btn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick( View v ) {
        // The host is read at click time rather than cached, so it always reflects the current
        // activity; getActivity() returns null if the fragment is detached.
        Context context = getActivity();

        // Ids other than the two wired buttons fall through with no action.
        switch( v.getId() ) {
            case R.id.tweet_negative_btn:
                // analytics
                FlurryAgent.logEvent("Tweet studio tapped");
                SocialUtil.tweetMarvelFeedback(context);
                break;
            case R.id.email_negative_btn:
                // analytics
                FlurryAgent.logEvent("Email studio tapped");
                SocialUtil.emailMarvelFeedback(context);
                break;
        }
    }

}
