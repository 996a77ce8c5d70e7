/*
 * Wraps the account HTTP calls (sign-up, sign-up confirmation, member lookup, sign-in, password
 * reset, code resend, sign-out and token refresh) in methods that check their inputs, parse the
 * JSON body with Gson into a ResponseEntity and report the outcome to an IotCloudCallback. A
 * response counts as success only when it is an OkHttpResponseItem with a non-empty body whose
 * code equals "0". Sign-in saves the username, access token, refresh token and an expiry time in
 * shared preferences. fetchAccessToken reads them back and refreshes through refreshAccessToken
 * once they expire, and sign-out clears them. Each state change goes through setAlexaAccountState,
 * which stores the value and broadcasts it.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

public class LPAWSIOTAccount {

    /**
     * Action of the broadcast sent on each state change; receivers find the int state under
     * ACCOUNT_STATE.
     */
    public final static String ACTION_STATE_CHANGED = "com.zentalia.LPIOTAccountStateChangeNotify";
    /**
     * Intent extra key that carries the current state value: 0, 1 or 2.
     */
    public final static String ACCOUNT_STATE = "com.zentalia.lpvr.iotlib.ACCOUNT_STATE";

    // 0: 已登录, 1: 刷新token失败, 2: 未登录
    private int accountState;
    /**
     * Used for the preferences store, through its application context, and for sending state
     * broadcasts.
     */
    private final Context context;
    /**
     * Notified after a successful sign-in so it can register the device; it is null-checked before
     * that use.
     */
    private LPAWSIOTManager manager;

    public class LpIOTAccountState {
    }

    /**
     * One Gson instance shared by the response handlers of every request made through this object.
     */
    private final Gson gson;

    /**
     * Package-private, so instances are created only from inside this package, with a non-null
     * context and manager.
     */
    LPAWSIOTAccount(@NonNull Context context, @NonNull LPAWSIOTManager manager) {
        this.context = context;
        this.manager = manager;
        this.gson= new Gson();
    }

    /**
     * 设置IOT的Account状态, 并广播
     *
     * @param state 状态
     */
    public void setAlexaAccountState(int state) {
        // The field is held only in memory. getAccountState does not read it; it derives its
        // answer from the stored preferences, so the two can disagree.
        this.accountState = state;
        // Broadcasts even when the value is unchanged. fetchAccessToken and refreshAccessToken
        // compare against the field first to avoid repeated broadcasts.
        broadcastAccountState();
    }

    private void broadcastAccountState() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACCOUNT_STATE, accountState);
        // Sent to every receiver registered for ACTION_STATE_CHANGED; delivery happens
        // asynchronously, after this method returns.
        context.sendBroadcast(intent);
    }

    /**
     * 注册
     *
     * @param callback  IOT线程回调
     */
    public void iotSignUp(String userName, String password, String email, final IotCloudCallback callback) {
        // Any empty field stops the call before a request is made. A failure message is reported
        // only when a callback exists, and it is a String rather than an Exception.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // Each branch below ends in exactly one callback call. A code other than "0" passes on the
        // server's message. A result that is not an OkHttpResponseItem, an empty body or a null
        // parse gives a bare Exception.
        IOTAccountRequestManager.signUp(userName, password, email, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : 注册成功 : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            // TextUtils.equals treats a null code as unequal to "0", so a response
                            // with no code goes to the failure path.
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport errors are passed on unchanged after the stack trace is printed.
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 确认注册
     *
     * @param userName  用户名
     * @param code  注册验证码
     * @param callback IOT线程回调
     */
    public void iotConfirmSignup(String userName, String code, final IotCloudCallback callback) {
        // Both the username and the code must be non-empty; otherwise the request is never sent.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(code) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // Parsed the same way as sign-up. No stored credentials or account state change here.
        IOTAccountRequestManager.confirmSignUp(userName, code, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : 确认注册成功 : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 查询账户信息
     *
     * @param callback  查询账户信息回调
     */
    public void iotLookupMember(String userId, final IotCloudCallback callback) {
        // Only the user id is required for the lookup.
        if (TextUtils.isEmpty(userId) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // The outcome is reported only through the callback; nothing is stored.
        IOTAccountRequestManager.lookUpMemberEmail(userId, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : 查询账户成功 : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 登录获取TOKEN, 登录成功时，保存用户名和token
     * @param userName  用户名
     * @param password 密码
     * @param callback IOT线程回调
     */
    public void iotSignIn(String userName, String password, final IotCloudCallback callback) {
        // An early return here leaves the account state untouched, unlike the request failures
        // below, which set state 2.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // Sign-in is the only request here whose success writes credentials and moves the state to
        // 0.
        IOTAccountRequestManager.signIn(userName, password, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : 登陆成功");
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                // 登录成功时，保存用户名和token
                                saveCredentials(context, userName, entity);
                                // Credentials are saved before the state broadcast and before
                                // registerDevice. apply() updates the in-memory preferences at
                                // once, so code reacting to either can already get the token
                                // through fetchAccessToken.
                                setAlexaAccountState(0);
                                if (manager != null) {
                                    // The manager is told only after a successful sign-in, never
                                    // on a failed one.
                                    manager.registerDevice(true);
                                }
                                callback.onSuccess(entity);
                            } else {
                                // A server rejection marks the account as not logged in, but it
                                // does not remove credentials saved by an earlier sign-in.
                                setAlexaAccountState(2);
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            // A null parse or an empty body reports failure without changing the
                            // account state.
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    // A missing or unexpected result type is treated like a rejected sign-in:
                    // state 2.
                    setAlexaAccountState(2);
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A network failure also sets state 2 before the caller is told.
                setAlexaAccountState(2);
                callback.onFailure(e);
            }
        });
    }

    /**
     * 忘记密码--发送邮件
     *
     * @param userName 用户名
     * @param callback IOT线程回调
     */
    public void iotForgetPassword(String userName, final IotCloudCallback callback) {
        // Only the username is needed to start a password reset.
        if (TextUtils.isEmpty(userName) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // The outcome is reported only through the callback; no stored state changes.
        IOTAccountRequestManager.forgetPassword(userName, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 忘记密码--确认修改密码
     *
     * @param userName 用户名
     * @param confirm 验证码
     * @param newPwd 新密码
     * @param callback IOT线程回调
     */
    public void iotConfirmForgetPassword(String userName, String confirm, String newPwd, final IotCloudCallback callback) {
        // The username, the code and the new password must all be non-empty.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(confirm) ||
                TextUtils.isEmpty(newPwd) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // The request method takes the new password before the code, the reverse of this method's
        // parameter order.
        IOTAccountRequestManager.confirmForgetPassword(userName, newPwd, confirm, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 重新认证注册用户
     *
     * @param userName 用户名
     * @param callback IOT线程回调
     */
    public void iotResendConfirmCode(String userName, final IotCloudCallback callback) {
        // Only the username is needed to resend the confirmation code.
        if (TextUtils.isEmpty(userName) || callback == null) {
            if (callback != null) {
                callback.onFailure("Incomplete information...");
            }
            return;
        }
        // Parsed like the other requests; no stored state changes.
        IOTAccountRequestManager.resendConfirmCode(userName, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : body === " + body);
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        if (entity != null) {
                            if (TextUtils.equals("0", entity.getCode())) {
                                callback.onSuccess(entity);
                            } else {
                                callback.onFailure(entity.getMessage());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    } else {
                        callback.onFailure(new Exception());
                    }
                } else {
                    callback.onFailure(new Exception());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * 登出,取消授权
     *
     * @param callback IOT线程回调
     */
    public void iotSignout(final IotCloudCallback callback) {
        // A null callback makes this return silently, with no request and no message.
        if (callback == null) {return; }
        // A usable token is obtained first, possibly through a refresh, and logout is called only
        // with that token. An expired access token with a valid refresh token can therefore still
        // sign out.
        fetchAccessToken(new LPAWSIOTManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                IOTAccountRequestManager.logout(token, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result != null && result instanceof OkHttpResponseItem) {
                            OkHttpResponseItem response = (OkHttpResponseItem) result;
                            String body = response.body;
                            Log.i("IOT_TAG", "LPAWSIOTAccount : body === " + body);
                            if (!TextUtils.isEmpty(body)) {
                                ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                                if (entity != null) {
                                    if (TextUtils.equals("0", entity.getCode())) {
                                        // Credentials are cleared and state 2 is set only on code
                                        // "0". On any failure the stored tokens stay, so
                                        // fetchAccessToken keeps returning them.
                                        clearCredentials();
                                        setAlexaAccountState(2);
                                        callback.onSuccess(entity);
                                    } else {
                                        callback.onFailure(entity.getMessage());
                                    }
                                } else {
                                    callback.onFailure(new Exception());
                                }
                            } else {
                                callback.onFailure(new Exception());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {
                // fetchAccessToken has already set state 2 before reaching this point.
                callback.onFailure(new Exception("not login.."));
            }

            @Override
            public void onError(Exception e) {
                // Errors reach here only from a failed refresh, which has already set state 1.
                callback.onFailure(e);
                e.printStackTrace();
            }
        });
    }


    /**
     * 登录成功时，保存用户名和token
     *
     * @param context 上下文
     * @param entity IOT登录响应实体类
     */
    private void saveCredentials(@NonNull Context context, String username, @NonNull ResponseEntity entity) {
        // Same preferences store that clearCredentials, getAccountState and fetchAccessToken read.
        SharedPreferences pf = AvsUtil.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = pf.edit();
        // An empty username leaves any earlier stored username in place.
        if (!TextUtils.isEmpty(username)) { editor.putString("iot_username", username);}
        if (entity.getResult() != null) {
            // The expiry is written only together with a new access token. A response without one
            // keeps the old token and the old expiry.
            if (!TextUtils.isEmpty(entity.getResult().getAccessToken())) {
                editor.putString("iot_access_token", entity.getResult().getAccessToken());
                // The expiry is set 3,000,000 ms (50 minutes) after the local save, whatever the
                // server says. Example: a save at time 1,000,000 gives expiry 4,000,000. A fetch
                // at 3,999,999 returns the stored token; a fetch at 4,000,000 refreshes.
                editor.putLong("iot_token_expires", System.currentTimeMillis() + 3000000);
            }
            if (!TextUtils.isEmpty(entity.getResult().getRefreshToken())) {
                // If a response omits the refresh token, the earlier one is kept and used for
                // later refreshes.
                editor.putString("iot_refresh_token", entity.getResult().getRefreshToken());
            }
        }
        // apply() changes the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 清除保存的用户名和token
     */
    void clearCredentials() {
        // Removes all four keys written by saveCredentials. It sends no broadcast; callers set the
        // state themselves.
        SharedPreferences pf = AvsUtil.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = pf.edit();
        editor.remove("iot_access_token");
        editor.remove("iot_refresh_token");
        editor.remove("iot_username");
        editor.remove("iot_token_expires");
        editor.apply();
    }


    /**
     * 获取当前是否登录状态
     * @return 已登录返回0, 否则返回2
     */
    public int getAccountState() {
        // Shadows the field. The answer depends only on whether an access token key exists, so an
        // expired token still reports 0.
        int accountState = 2;
        SharedPreferences pf = AvsUtil.getPreferences(context.getApplicationContext());
        if (pf.contains("iot_access_token")) {
            // 已登录
            accountState = 0;
            System.out.println("状态已登录.....");
        } else {
            // 未登录
            accountState = 2;
            System.out.println("状态未登录.....");
        }
        return accountState;
    }

    /**
     * 获取 access token, 通过 callback 返回
     */
    void fetchAccessToken(@NonNull LPAWSIOTManager.TokenCallback callback) {
        // Three outcomes follow: a still-valid stored token, an asynchronous refresh, or not
        // logged in. Each calls the callback exactly once.
        SharedPreferences pf = AvsUtil.getPreferences(context.getApplicationContext());
        if (pf.contains("iot_access_token")) {  //判断是否存在token
            System.out.println("包含token.....");
            long expiry = pf.getLong("iot_token_expires",0);
            // The comparison is strict. A missing expiry reads as 0, so the token is then always
            // treated as expired and a refresh is tried.
            if (expiry > System.currentTimeMillis()) { // 判断token未超时
                System.out.println("token有效.....");
                // 有效, 返回
                callback.onToken(pf.getString("iot_access_token", null));
                // A broadcast is sent only when the in-memory state actually changes.
                if (accountState != 0) {
                    setAlexaAccountState(0);
                }
                return;
            }
            System.out.println("包含refreshToken === " + pf.contains("iot_refresh_token") +
                    "包含Username === " + pf.contains("iot_username"));
            // 无效, 刷新token
            if (pf.contains("iot_refresh_token") && pf.contains("iot_username")) {  //判断是否存在refreshToken
                // A refresh needs both the refresh token and the username. With either one
                // missing, the code falls through to not-logged-in even though an access token is
                // stored.
                refreshAccessToken(context,
                        pf.getString("iot_username", ""),
                        pf.getString("iot_refresh_token", ""),
                        callback);
                // Returning here keeps onNotLoggedIn from also being called; the result arrives
                // later through refreshAccessToken.
                return;
            }
        }
        // 没有token, 未登录
        callback.onNotLoggedIn();
        // Reached with no stored token, or with an expired one that cannot be refreshed.
        if (accountState != 2) {
            setAlexaAccountState(2);
        }
        Log.i("IOT_TAG", "LPAWSIOTAccount : 检测token失败, 未登录...");
    }

    /**
     * 刷新access token, 成功后保存新的token
     */
    private void refreshAccessToken(Context context, String userName, String refreshToken, @NonNull LPAWSIOTManager.TokenCallback callback) {
        // Success saves the new tokens, sets state 0 and calls onToken. Every other path calls
        // onError and sets state 1, the refresh-failed state, which is distinct from not logged
        // in.
        IOTAccountRequestManager.refreshToken(userName, refreshToken, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result != null && result instanceof OkHttpResponseItem) {
                    OkHttpResponseItem response = (OkHttpResponseItem) result;
                    String body = response.body;
                    Log.i("IOT_TAG", "LPAWSIOTAccount : 刷新Token成功");
                    if (!TextUtils.isEmpty(body)) {
                        ResponseEntity entity = gson.fromJson(body, ResponseEntity.class);
                        // Code "0" saves the response under the same username that was sent in the
                        // request.
                        if (TextUtils.equals("0", entity.getCode())) {
                            saveCredentials(context, userName, entity);
                            // The state goes to 0 before the result is checked. A response with no
                            // result therefore broadcasts 0 and then 1.
                            if (accountState != 0) {
                                setAlexaAccountState(0);
                            }
                            if (entity.getResult() != null) {
                                // The token handed on is taken straight from the response, not
                                // read back from preferences.
                                callback.onToken(entity.getResult().getAccessToken());
                            } else {
                                callback.onError(new Exception());

                                if (accountState != 1) {
                                    setAlexaAccountState(1);
                                }
                            }
                        } else {
                            callback.onError(new Exception());

                            if (accountState != 1) {
                                setAlexaAccountState(1);
                            }
                        }
                    } else {
                        callback.onError(new Exception());

                        if (accountState != 1) {
                            setAlexaAccountState(1);
                        }
                    }
                } else {
                    callback.onError(new Exception());

                    if (accountState != 1) {
                        setAlexaAccountState(1);
                    }
                }
            }
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A transport failure keeps the stored tokens, so the next fetchAccessToken tries
                // the refresh again.
                callback.onError(e);

                if (accountState != 1) {
                    setAlexaAccountState(1);
                }
            }
        });
    }
}
