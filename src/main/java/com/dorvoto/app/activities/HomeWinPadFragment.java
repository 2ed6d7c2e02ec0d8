/*
 * Home screen page for a sketchbook giveaway. It inflates its layout and, when the tweet button is
 * tapped, passes the host activity and a string resource to SocialUtil.tweet; unlike the feedback
 * pages it logs no analytics event.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.toolbox.SocialUtil;

public class HomeWinPadFragment extends HomeActivity.HomeFragment {

    @Override
    public int getTitleResId() {
        return R.string.home_title_winpad;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_win_a_sketchbook, container, false);

        View gotoButton = view.findViewById(R.id.tweet_to_win);
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialUtil.tweet(getActivity(), R.string.win_tweet_url_query);
            }
        });

        return view;
    }

}
