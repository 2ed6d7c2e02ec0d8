package com.dorvoto.api;

import android.content.Context;

import com.dorvoto.db.utils.DbHelper;

/**
 * Listener of the calls that report back instead of returning a Future. A response is handed over
 * together with an open DbHelper, which is released once the subclass has used it.
 */
public abstract class ApiListener<Rs, Er> implements ApiRequest.Listener<Rs, Er> {
    private Context context;

    public ApiListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Rs response, int responseCode) {
        DbHelper dbHelper = DbHelper.get(context);
        try {
            onResponse(context, dbHelper, response);
        } finally {
            DbHelper.releaseHelper();
        }
    }

    public void onResponse(Context context, DbHelper dbHelper, Rs response) {
    }

    @Override
    public void onErrorResponse(Throwable t, Er error, int responseCode) {
        onErrorResponse(t, error);
    }

    public void onErrorResponse(Throwable t, Er error) {
    }
}
