/*
 * Shows a single screen whose button downloads a fixed PDF through the system DownloadManager. The
 * download appears in the downloads UI, and a notification stays visible after the download
 * completes.
 */
package com.dorvoto.app.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;

public class HomeFreePadFragment extends HomeActivity.HomeFragment {

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        final View view = li.inflate(R.layout.fragment_free_pad, container, false);

        View emailButton = view.findViewById(R.id.email_sketch_book);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Resources res = getResources();
                final DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // The file location is fixed here; nothing on the screen can change it.
                final Uri padUrl = Uri.parse("https://app-vendor.example/static/assets/devices.pdf");

                DownloadManager.Request request = new DownloadManager.Request(padUrl);
                // Allows both Wi-Fi and mobile data; the next line blocks the download while
                // roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(res.getString(R.string.free_pad_notification_title));
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Queues the download and returns; the returned id is not kept, so this screen
                // does not track progress.
                dm.enqueue(request);
            }
        });

        return view;
    }

    @Override
    public int getTitleResId() {
        return R.string.home_title_freepad;
    }

}
