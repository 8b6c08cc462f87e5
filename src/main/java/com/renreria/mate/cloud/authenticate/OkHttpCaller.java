/*
 * Sends GET requests to the configured Renreria cloud URL with a bearer token and hands the
 * outcome to an IsResponseListener.
 */
package com.renreria.mate.cloud.authenticate;

import androidx.annotation.NonNull;

import com.renreria.mate.preferences.MateConfiguration;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain OkHttp requests to the Renreria cloud that are signed with the legacy (pre-Nimbus) token.
 */
public class OkHttpCaller {

    /**
     * One client serves all calls, so they share its connection pool and threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    /** Asks the search service which of the legacy user's notes it holds. */
    public void getSyncedNoteIds(String legacyAccessToken, String userId, final IsResponseListener listener) {
        // The query builder encodes userId. A malformed base URL makes HttpUrl.get throw before
        // any request is sent.
        HttpUrl url = HttpUrl.get(MateConfiguration.INSTANCE.getRenreriaCloudUrl() + "/sync-ids").newBuilder()
                .addQueryParameter("userId", userId)
                .build();
        Request request = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + legacyAccessToken)
                .build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is passed on still open, so the listener has to read and close it.
                    listener.onSuccess(response.body());
                } else {
                    response.close();
                    listener.onFailure("Request not successful, code=" + response.code());
                }
            }
        });
    }
}
