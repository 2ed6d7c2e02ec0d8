/*
 * Home screen page that shows the extra-features layout. When its one button is tapped, it logs an
 * analytics event and then asks the system to open a fixed web address in whatever app handles
 * ACTION_VIEW for http.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;

public class HomeExtraFeaturesFragment extends HomeActivity.HomeFragment {

    @Override
    public int getTitleResId() {
        return R.string.home_title_extra_features;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_extra_features, container, false);

        View gotoButton = view.findViewById(R.id.go_to_marvel_button);
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // analytics
                FlurryAgent.logEvent("Launch studio website tapped");

                // The event is logged before the intent is built, so the tap is counted even if
                // startActivity then throws.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
                startActivity(i);
            }
        });

        return view;
    }

}
