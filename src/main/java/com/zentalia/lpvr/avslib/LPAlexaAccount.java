/*
 * Manages one device's Alexa sign-in. It opens a login screen with an authorization URL, turns the
 * returned code into tokens, checks stored tokens, and tracks the result as one of three account
 * states. logIn goes through startLogin, which keeps the caller's AuthorizationCallback and starts
 * AlexaLoginActivity; the code comes back through the listener from getAmazonAlexaRequestListener,
 * which reports to that same callback. validateAccount asks TokenManager for an access token and
 * maps a token to VALID, no token to NOTLOGIN, and an error to INVALID or a logout. accountState
 * is written only in setAlexaAccountState, so every change is broadcast and passed on to
 * LPAVSManager.
 */
package com.zentalia.lpvr.avslib;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;

public class LPAlexaAccount {

    /**
     * State codes kept in accountState and sent as the ACCOUNT_STATE int extra; they are
     * compile-time constants, so reading them needs no instance of this inner class.
     */
    public class LpAlexaAccountState {
        /**
         * Alexa account is valid
         */
        public static final int LP_ALEXA_ACCOUNT_VALID = 0;
        /**
         * Alexa account is invalid
         */
        public static final int LP_ALEXA_ACCOUNT_INVALID = 1;
        /**
         * Alexa account is not login
         */
        public static final int LP_ALEXA_ACCOUNT_NOTLOGIN = 2;
    }
    /**
     * VSBAccountState VC从这个接口广播发送的消息Intent
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSAccountStateChangeNotify";
    /**
     * VSBAccountState 账号授权状态Intent Key
     */
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";

    private static final String[] SCOPES = {"alexa:all"};

    public static String DEFAULT_URL = "https://a000.vendor.example/alexa.php";
    /**
     * The device's ANDROID_ID, read once in the constructor; buildAuthorizeUrl sends it as the
     * device serial number and returns an empty URL when it is empty.
     */
    private String deviceSerial;

    /* Authorization Stuff */
    private String codeVerifier;
    private Context context;
    /**
     * Starts as NOTLOGIN for each new instance and changes only through setAlexaAccountState, so
     * each change is broadcast.
     */
    private int accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
    private AlexaProfile alexaProfile;
    /**
     * Saved by startLogin before any check, so even the no-network error path leaves it set; the
     * request listener later reports the login outcome to it.
     */
    private AuthorizationCallback authCallback;

    @SuppressLint("HardwareIds")
    LPAlexaAccount(@NonNull Context context) {
        this.context = context;
        this.deviceSerial = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Unlike getAccountState, this asks TokenManager for the stored status instead of reading the
     * in-memory field.
     */
    public int getState() {
        return TokenManager.getAuthStatus(this.context);
    }

    int getAccountState() {
        return this.accountState;
    }

    public void setAlexaProfile(AlexaProfile alexaProfile){
        this.alexaProfile = alexaProfile;
    }

    /**
     * AlexaLogin
     */
    public void logIn(@NonNull AuthorizationCallback authCallback) {
        // A missing profile is reported through the callback instead of thrown; startLogin checks
        // the profile again.
        if (alexaProfile == null){
            authCallback.onError(new NullPointerException("Please setAlexaProfile()!"));
        }else {
            startLogin(authCallback);
        }
    }

    /**
     * Gets tokens from TokenManager.refreshAccessToken for the given code and verifier; the
     * no-token case is turned into an error, so the caller only ever sees onSuccess or onError.
     */
    public void login(String code, String codeVerifier, AuthorizationCallback authcallback) {
        TokenManager.refreshAccessToken(code, codeVerifier, this.context, new TokenManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                authcallback.onSuccess();
            }
            @Override
            public void onNoToken() {
                authcallback.onError(new Exception("Not logged in..."));
            }
            @Override
            public void onError(Exception e) {
                authcallback.onError(e);
            }
        });
    }

    /**
     * Listeners hear NOTLOGIN before TokenManager clears the tokens, and the downchannel is closed
     * last; validateAccount also ends up here on a non-IO token error.
     */
    public void logOut() {
        LPAVSManager.getInstance(this.context).stopPlayback();
        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        TokenManager.clearTokens(this.context);
        LPAVSManager.getInstance(this.context).closeDownchannelThread();
    }

    public long getExpiredTokenDate() {
        return TokenManager.getTokenExpiry(this.context);
    }

    void validateAccount(final AvsAccountStateCallback callback) {
        // The presence of this preference key selects TokenManager's profile-free getAccessToken;
        // otherwise a profile set through setAlexaProfile is required.
        if (AvsUtil.getPreferences(this.context.getApplicationContext()).contains("client_id_112017")) {
            TokenManager.getAccessToken(this.context, new TokenManager.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // Each callback in this branch broadcasts only when the state actually
                    // changes, so repeated checks such as heartbeats don't resend an unchanged
                    // state.
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    }
                    callback.onAccountValid(token);
                }
                @Override
                public void onNoToken() {
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    }
                    callback.onAccountNotLogin();
                }
                @Override
                public void onError(Exception e) {
                    if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                    }
                    callback.onFailure(e);
                }
            });
        } else {
            // Without a profile this branch fails at once and leaves accountState as it was.
            if (getAlexaProfile() == null){
                callback.onFailure(new Exception("请设置AlexaProfile..."));
            }else {
                TokenManager.getAccessToken(getAlexaProfile(), this.context, new TokenManager.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        }
                        callback.onAccountValid(token);
                    }
                    @Override
                    public void onNoToken() {
                        // Unlike the first branch, this path broadcasts NOTLOGIN even when the
                        // state already is NOTLOGIN.
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        callback.onAccountNotLogin();
                    }
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        // An IOException only marks the account INVALID and keeps the tokens; any
                        // other error runs logOut, which clears the tokens and leaves the state
                        // NOTLOGIN. Either way the caller then gets onFailure.
                        if (e instanceof IOException) {
                            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                        }else {
                            logOut();
                        }
                        callback.onFailure(e);
                    }
                });
            }

        }
    }

    public void setAlexaAccountState(int accountState) {
        this.accountState = accountState;
        broadcastAccountState();
    }

    private void startLogin(AuthorizationCallback authCallback) {
        this.authCallback = authCallback;
        // The network check comes before the profile check, and on no network the user also sees a
        // toast.
        if (!AvsUtil.isNetworkAvalible(context)){
            authCallback.onError(new NetworkErrorException("No Network Connect"));
            AvsUtil.showAuthToast(context, "Currently there is no Internet connection, please make sure that you have opened the network");
            return;
        }

        if (alexaProfile == null){
            authCallback.onError(new NullPointerException("AlexaProfile is null"));
            return;
        }

        Intent intent = new Intent(context, AlexaLoginActivity.class);
        // When buildAuthorizeUrl cannot build a URL it returns an empty string, and the activity
        // is started with that.
        intent.putExtra("authorize_url", buildAuthorizeUrl(alexaProfile));
        // context may be an application context rather than an Activity, and starting an activity
        // from a non-Activity context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Joins the base URL from the url_authorize preference (or its built-in default), the client
     * ID, the fixed scope, a percent-encoded scope_data JSON object carrying the product ID and
     * device serial, response_type=code and the redirect URI. Client and product IDs are appended
     * without encoding. Returns an empty string if the client ID, product ID or device serial is
     * empty, or if UTF-8 decoding throws.
     */
    private String buildAuthorizeUrl(AlexaProfile alexaProfile){
        String url = "";
        if (!TextUtils.isEmpty(alexaProfile.getClientId()) && !TextUtils.isEmpty(alexaProfile.getProductId()) && !TextUtils.isEmpty(deviceSerial)){
            StringBuilder stringBuilder = new StringBuilder();
            try {
                stringBuilder.append(AvsUtil.getPreferences(context).getString("url_authorize", "https://www.amazon.com/ap/oa"))
                        .append("?client_id=")
                        .append(alexaProfile.getClientId())
                        .append("&scope=alexa%3Aall&scope_data=")
                        .append("%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22")
                        .append(alexaProfile.getProductId())
                        .append("%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22")
                        .append(deviceSerial)
                        .append("%22%7D%7D%7D&response_type=code&redirect_uri=")
                        .append(URLDecoder.decode(DEFAULT_URL,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            url = stringBuilder.toString();
        }

        return url;
    }

    /**
     * Receives the login screen's result. A code is exchanged for tokens only while a profile is
     * set; with no profile the code is dropped and authCallback is not called.
     */
    private AmazonAlexaRequestListener requestListener = new AmazonAlexaRequestListener() {
        @Override
        public void onSuccess(String code) {
            Log.i("webview", "authorization code received");
            if (alexaProfile != null){
                TokenManager.exchangeAuthCode(context, code, alexaProfile, new TokenManager.TokenResponseCallback() {
                    @Override
                    public void onSuccess(TokenManager.TokenResponse response) {
                        // After the exchange the downchannel is closed and reopened, the state
                        // becomes VALID, and the player is reset and re-enabled, all before the
                        // caller is told.
                        LPAVSManager.getInstance(context).closeDownchannelThread();
                        LPAVSManager.getInstance(context).openDownchannelThread();
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        LPAVSManager.getInstance(context).getPlayer().reset();
                        LPAVSManager.getInstance(context).getPlayer().setAuthorized(true);
                        LPAVSManager.getInstance(context).getPlayer().setEnabled(true);
                        if (authCallback != null){
                            authCallback.onSuccess();
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        if (authCallback != null){
                            authCallback.onError(e);
                        }
                    }
                });
            }
        }
        @Override
        public void onCancel() {
            // Cancel and failure both end in NOTLOGIN; the caller gets onCancel or onError
            // respectively.
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (authCallback != null){
                authCallback.onCancel();
            }
        }
        @Override
        public void onFailure(Exception e) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (authCallback != null){
                authCallback.onError(e);
            }
        }
    };

    public AmazonAlexaRequestListener getAmazonAlexaRequestListener(){
        return requestListener;
    }

    /**
     * Sends the state two ways: as a system broadcast with action ACTION_STATE_CHANGED and the int
     * state under ACCOUNT_STATE, and through LPAVSManager.sendAccountState.
     */
    private void broadcastAccountState() {
        Log.i("AVS_TAG", " AccountState === " + accountState);
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACCOUNT_STATE, accountState);
        this.context.sendBroadcast(intent);
        LPAVSManager.getInstance(this.context).sendAccountState();
    }

    /**
     * Generates a random code verifier for use in Login with Amazon and stores it.
     *
     * @return the code verifier
     */
    String generateCodeVerifier(){
        char[] codeTable = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.~".toCharArray();
        SecureRandom random = new SecureRandom();
        // nextInt(86) gives 0 to 85, so the length is 43 to 128 characters; a draw of 0 gives 43,
        // and a draw of 85 gives 128.
        int size = random.nextInt(86) + 43;

        StringBuffer verifier = new StringBuffer();
        int len = codeTable.length;

        for (int count=0; count<size; ++count) {
            // Each character is picked by a uniform index into the 66-entry table.
            verifier.append(String.valueOf(codeTable[random.nextInt(len)]));
        }

        // Kept in codeVerifier as well as returned.
        this.codeVerifier = verifier.toString();
        return this.codeVerifier;
    }

    private AlexaProfile getAlexaProfile() {
        return alexaProfile;
    }
}
