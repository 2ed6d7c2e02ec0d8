package com.dorvoto.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.toolbox.SocialUtil;

public class HomeFeedbackPosFragment extends HomeActivity.HomeFragment implements View.OnClickListener {

    @Override
    public int getTitleResId() {
        return R.string.home_title_feedback;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_feedback_pos, container, false);

        view.findViewById(R.id.tweet_positive_btn).setOnClickListener(this);
        view.findViewById(R.id.review_btn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick( View v ) {
        Context context = getActivity();

        switch( v.getId() ) {
            case R.id.tweet_positive_btn:
                // analytics
                FlurryAgent.logEvent("Tweet studio tapped");
                SocialUtil.tweet(context, R.string.feedback2_tweet_url_positive);
                break;
            // The braces give marketUri its own scope inside the switch.
            case R.id.review_btn: {
                // analytics
                FlurryAgent.logEvent("Leave play store review tapped");
                // Switch to play store
                Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
                } catch( ActivityNotFoundException e ) {
                    // no store app available; nothing to open
                }
                break;
            }
        }
    }


}
