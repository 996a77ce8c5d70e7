/*
 * Obtains, stores and renews access tokens through a token endpoint whose URL the "url_token"
 * preference may override. Tokens, their expiry and a client id live under fixed keys in the
 * shared preferences from AvsUtil. getAccessToken serves the stored token while it is unexpired;
 * otherwise it refreshes with the stored refresh token, or reports onNoToken. Both refresh paths
 * block on the HTTP call and retry by calling themselves, while exchangeAuthCode is asynchronous.
 * Every success goes through saveTokenResponse before the callback, and the two refresh paths then
 * restart the downchannel thread through LPAVSManager.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared by refreshAccessToken, refreshWithProfile and exchangeAuthCode, and reset only on a
 * successful response.
 * Once it reaches 10, any later failure reports onError at once, with no retry, until some refresh
 * succeeds.
 */
class TokenManager {

    private static int retryCount = 0; // token刷新重试次数，超过10代表异常，则不再刷新token

    /**
     * Refreshes the access token synchronously, retrying up to 10 times.
     */
    static void refreshAccessToken(String refreshToken, String clientId, @NonNull final Context context, @NonNull final TokenCallback callback) {

        // This variant sends only the client id and no client secret, unlike refreshWithProfile.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);

        builder.add("client_id", clientId);

        // The preference lets the endpoint be replaced at run time; without it the built-in token
        // endpoint is used.
        Request request = new Request.Builder()
                .url(AvsUtil.getPreferences(context).getString("url_token", "https://api.amazon.com/auth/O2/token"))
                .post(builder.build())
                .build();
        try {
            // execute() blocks the calling thread until a response or timeout, so callers must
            // already be off the UI thread.
            final Response response = ClientUtil.getInstance().getLongTimeoutClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // Resetting here gives every later run of failures a fresh budget of 10.
                retryCount = 0;
                final String body = response.body().string();

                Log.i("AVS_TAG", "TokenManager : token response received");

                final TokenResponse tokenResponse = new Gson().fromJson(body, TokenResponse.class);
                // Storing before onToken means a callback that reads the preferences already sees
                // the new token; a non-empty clientId also replaces the stored client id.
                saveTokenResponse(context, tokenResponse, clientId);
                // The caller receives the token before the downchannel thread is closed and
                // reopened below.
                callback.onToken(tokenResponse.access_token);

                //  open/close channel here
                LPAVSManager.getInstance(context).closeDownchannelThread();
                LPAVSManager.getInstance(context).openDownchannelThread();

            } else {
                // Each retry is a nested call with the same arguments. Starting from 0, the tenth
                // straight failure makes the count 10 and ends in onError, so at most 10 requests
                // are sent. Failures left over from another path shorten this.
                retryCount ++;
                String errorMsg = "";
                // The body is read only to log it and to carry it in the exception; without a body
                // the message stays empty.
                if (response.body() != null) {
                    errorMsg = response.body().string();
                    Log.i("AVS_TAG", "TokenManager errorMsg: " + errorMsg);
                }
                if (retryCount >= 10) {
                    callback.onError(new IllegalStateException(errorMsg));
                } else {
                    refreshAccessToken(refreshToken, clientId, context, callback);
                }
            }
        } catch (IOException e) {
            // A network error or timeout uses the same counter and retry path as an HTTP error
            // status.
            e.printStackTrace();
            retryCount ++;
            if (retryCount >= 10) {
                callback.onError(e);
            } else {
                refreshAccessToken(refreshToken, clientId, context, callback);
            }
        }

    }


    /**
     * Exchanges an authorization code for tokens; retries on server errors.
     */
    static void exchangeAuthCode(final Context context, @NonNull String authorizationCode, AlexaProfile profile, @Nullable final TokenResponseCallback callback) {

        // A form body, as refreshAccessToken sends, encodes each value. redirect_uri is the
        // URL-decoded form of LPAlexaAccount.DEFAULT_URL.
        FormBody.Builder builder = new FormBody.Builder();
        // UTF-8 is a charset every Java platform must support, so the catch is not reached in
        // practice.
        try {
            builder.add("grant_type", "authorization_code")
                    .add("code", authorizationCode)
                    .add("client_id", profile.getClientId())
                    .add("client_secret", profile.getClientSecret())
                    .add("redirect_uri", URLDecoder.decode(LPAlexaAccount.DEFAULT_URL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        RequestBody body = builder.build();

        Request request = new Request.Builder()
                .url(AvsUtil.getPreferences(context).getString("url_token", "https://api.amazon.com/auth/O2/token"))
                .post(body)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();

        Call requestCall = ClientUtil.getInstance().getLongTimeoutClient().newCall(request);

        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, not the calling
        // thread, and every use of callback checks it for null.
        requestCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported at once, with no retry, and does not touch
                // retryCount.
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    retryCount = 0;
                    final String body = response.body().string();

                    Log.i("AVS_TAG", "TokenManager : token response received");

                    final TokenResponse tokenResponse = new Gson().fromJson(body, TokenResponse.class);
                    // The empty client id leaves any stored client id unchanged, and no
                    // downchannel restart follows on this path.
                    saveTokenResponse(context, tokenResponse, "");

                    if (callback != null) {
                        callback.onSuccess(tokenResponse);
                    }


                } else {
                    // A server error re-enqueues the same request, up to the same shared limit of
                    // 10 failures as the refreshes. A refused code (4xx) won't be taken later
                    // either: the refusal is reported at once.
                    retryCount ++;
                    // Example: with the count at 0, a 503 raises it to 1 and sends again, while a
                    // 400 goes straight to onError. Closing the unread response frees its
                    // connection before the new call.
                    if (retryCount < 10 && response.code() >= 500) {
                        response.close();
                        exchangeAuthCode(context, authorizationCode, profile, callback);
                    } else if (callback != null) {
                        callback.onError(new IllegalStateException(response.body().string()));
                    }
                }

            }
        });
    }

    /**
     * Expiry is compared to the current time. A stored token with no stored expiry reads as 0 and
     * counts as expired.
     */
    static void getAccessToken(@NonNull Context context, @NonNull TokenCallback callback) {

        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());


        if (preferences.contains("access_token_112017")) {
            long expiry = preferences.getLong("token_expires_112017", 0);

            if (expiry > System.currentTimeMillis()) {
                callback.onToken(preferences.getString("access_token_112017", null));
                return;
            } else {
                if (preferences.contains("refresh_token_112017")) {
                    String refreshToken = preferences.getString("refresh_token_112017", "");
                    // The client id is empty when none was stored, for instance after a token that
                    // came only from exchangeAuthCode.
                    refreshAccessToken(refreshToken, preferences.getString("client_id_112017", ""), context, callback);
                    return;
                }
            }
        }
        // This is reached when no token is stored, or when the stored token has expired and there
        // is no refresh token.
        callback.onNoToken();
        Log.e("onFailure", "getAccessToken");
    }

    /**
     * Same decisions as the other getAccessToken, but a refresh uses the profile's client id and
     * secret instead of the stored client id.
     */
    static void getAccessToken(@NonNull final AlexaProfile profile, @NonNull final Context context, @NonNull final TokenCallback callback) {

        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());


        if (preferences.contains("access_token_112017")) {
            long expiry = preferences.getLong("token_expires_112017", 0);

            if (expiry > System.currentTimeMillis()) {
                callback.onToken(preferences.getString("access_token_112017", null));
                return;
            } else {
                if (preferences.contains("refresh_token_112017")) {
                    String refreshToken = preferences.getString("refresh_token_112017", "");
                    refreshWithProfile(profile, context, callback, refreshToken);
                    return;
                }
            }
        }
        callback.onNoToken();
        Log.e("onFailure", "getAccessToken");
    }

    /**
     * Returns 0 whenever an access token is stored, expired or not, and 2 otherwise; expiry is not
     * checked.
     */
    static int getAuthStatus(@NonNull Context context) {
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        if (preferences.contains("access_token_112017")) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Works like refreshAccessToken and shares its retry counter, but sends the profile's secret
     * and explicit headers. It saves with an empty client id, so the stored one is kept.
     */
    private static void refreshWithProfile(@NonNull final AlexaProfile profile, @NonNull final Context context, @NonNull final TokenCallback callback, String refreshToken) {
        // A form body, as refreshAccessToken sends, encodes each value.
        RequestBody body = new FormBody.Builder().add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", profile.getClientId())
                .add("client_secret", profile.getClientSecret())
                .build();

        Request request = new Request.Builder()
                .url(AvsUtil.getPreferences(context).getString("url_token", "https://api.amazon.com/auth/O2/token"))
                .post(body)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();
        try {
            final Response response = ClientUtil.getInstance().getLongTimeoutClient().newCall(request).execute();
            if (response.isSuccessful()) {
                retryCount = 0;
                final String bodyStr = response.body().string();

                Log.i("AVS_TAG", "TokenManager : token response received");

                final TokenResponse tokenResponse = new Gson().fromJson(bodyStr, TokenResponse.class);
                saveTokenResponse(context, tokenResponse, "");
                callback.onToken(tokenResponse.access_token);

                //  open/close channel here
                LPAVSManager.getInstance(context).closeDownchannelThread();
                LPAVSManager.getInstance(context).openDownchannelThread();

            } else {
                retryCount ++;
                String errorMsg = "";
                if (response.body() != null) {
                    errorMsg = response.body().string();
                    Log.i("AVS_TAG", "TokenManager errorMsg: " + errorMsg);
                }
                if (retryCount >= 10) {
                    Log.i("AVS_TAG", "TokenManager : token刷新十次失败...");
                    callback.onError(new IllegalStateException(errorMsg));
                } else {
                    refreshWithProfile(profile, context, callback, refreshToken);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Replacing commas puts each stack frame of Arrays.toString on its own log line.
            Log.i("AVS_TAG", "TokenManager : exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            retryCount ++;
            if (retryCount >= 10) {
                callback.onError(e);
            } else {
                refreshWithProfile(profile, context, callback, refreshToken);
            }
        }

    }


    /**
     * The stored expiry is 600 seconds early. Example: expires_in 3600 gives now + 1000 × 3000 ms,
     * 50 minutes ahead. An expires_in of 600 or less stores a time not after now, so the next
     * getAccessToken refreshes at once.
     */
    private static void saveTokenResponse(Context context, TokenResponse response, String clientId) {
        SharedPreferences.Editor edit = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        edit.putString("access_token_112017", response.access_token);
        edit.putString("refresh_token_112017", response.refresh_token);
        edit.putLong("token_expires_112017", System.currentTimeMillis() + (1000 * (response.expires_in - 600)));
        if (!TextUtils.isEmpty(clientId)) {
            edit.putString("client_id_112017", clientId);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getAccessToken right after sees the new values.
        edit.apply();
    }

    /**
     * Returns 0 when no expiry has been stored.
     */
    static long getTokenExpiry(@NonNull Context context) {

        SharedPreferences prefs = AvsUtil.getPreferences(context.getApplicationContext());
        if (prefs != null)
            return prefs.getLong("token_expires_112017", 0);
        else
            return 0;
    }

    /**
     * Afterwards getAuthStatus returns 2 and getAccessToken reports onNoToken. The "url_token"
     * override and retryCount are left as they are.
     */
    static void clearTokens(Context context) {
        SharedPreferences.Editor edit = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        edit.remove("access_token_112017");
        edit.remove("refresh_token_112017");
        edit.remove("client_id_112017");
        edit.remove("token_expires_112017");
        edit.apply();
    }

    /**
     * Gson fills these fields by matching the JSON key names exactly, so renaming a field breaks
     * parsing. expires_in is taken as seconds by saveTokenResponse.
     */
    public static class TokenResponse {
        public String token_type;
        String access_token;
        String refresh_token;
        long expires_in;
    }

    /**
     * Both getAccessToken methods answer through this interface: onToken with a token, onError
     * after failed refreshes, or onNoToken when nothing usable is stored.
     */
    public interface TokenCallback {
        void onToken(String accessToken);

        void onError(Exception e);

        void onNoToken();
    }


    /**
     * Used only by exchangeAuthCode, so its methods run on an OkHttp worker thread.
     */
    public interface TokenResponseCallback {
        void onSuccess(TokenResponse response);

        void onError(Exception e);
    }

}
