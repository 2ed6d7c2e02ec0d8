/*
 * Root feedback page that asks the user which way their feedback goes. Both buttons share this
 * fragment's onClick, which reports the choice to the hosting HomeActivity as true for the
 * positive button and false otherwise.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;

/**
 * Assumes the enclosing activity is HomeActivity
 */
public class HomeFeedbackRootFragment extends HomeActivity.HomeFragment implements View.OnClickListener {

    @Override
    public int getTitleResId() {
        return R.string.home_title_feedback;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_feedback_root, container, false);

        View posButton = view.findViewById(R.id.feedbackPositive);
        posButton.setOnClickListener(this);

        View negButton = view.findViewById(R.id.feedbackNegative);
        negButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick( View v ) {
        // Any id other than feedbackPositive counts as negative, so only the two wired buttons may
        // reach this listener.
        if (v.getId() == R.id.feedbackPositive) {
            getHomeActivity().onFreedbackClick(true);
        } else {
            getHomeActivity().onFreedbackClick(false);
        }
    }
}
