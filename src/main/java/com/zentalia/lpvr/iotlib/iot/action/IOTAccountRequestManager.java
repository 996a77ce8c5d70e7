/*
 * Static helpers that send account, device and location requests to a cloud HTTP API.
 * setEnvironment must run before any request, because it alone fills the shared static appId,
 * baseUrl and publicKey; until then each URL begins with "null". Each request method appends a
 * path to baseUrl, fills an upload object from its arguments and posts it through the OkHttpUtils
 * singleton with headers from buildHeaders. The response goes to the caller's callback. Passwords
 * are first passed through RSAutils.encryptByPublicKey with publicKey, and only the result is
 * sent.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.iotlib.iot.model.upload.AddDeviceUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean;
import com.zentalia.lpvr.iotlib.iot.model.upload.ForgetPasswordUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.ForgetPasswordVerificationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationTypeUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LookUpMemberEmailUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.RefreshTokenUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.ResendConfirmCodeUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.SignInUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.SignUpUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.VerificationUpload;
import com.zentalia.lpvr.iotlib.iot.utils.RSAutils;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

public class IOTAccountRequestManager {
    /**
     * Shared by every request method and replaced on each setEnvironment call, so switching
     * environments affects all later requests.
     */
    private static String appId;
    private static String publicKey;
    private static String baseUrl;
    // Selects the test or the production cloud settings; the iot_client_id, iot_base_url and
    // iot_public_key preferences, when a run sets them, take the place of either set
    public static void setEnvironment(Context context, boolean isTest){
        if (isTest){
            appId = "YOUR_TEST_CLIENT_ID";
            baseUrl = "https://cloudtest.iot-cloud.example";
            publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIwLMNbnyNCcQwn3RSxXL4Q4MRGVpscTG3qhzeV+6ni2ys7U0LhCDrn/oF0AyiY5PAWjIFVGvhnCSt+LjUQMsjyngd1/dnNHjIm3cH6rjLtJ9rkqcMGzwZqvzsIecPIoG0ignp17x2g7Y1iuzk8SztLXcHwl00Op3ZEbC8aTkuUQIDAQAB";
        } else {
            appId = "YOUR_CLIENT_ID";
            baseUrl = "https://cloud.iot-cloud.example";
            publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIwLMNbnyNCcQwn3RSxXL4Q4MRGVpscTG3qhzeV+6ni2ys7U0LhCDrn/oF0AyiY5PAWjIFVGvhnCSt+LjUQMsjyngd1/dnNHjIm3cH6rjLtJ9rkqcMGzwZqvzsIecPIoG0ignp17x2g7Y1iuzk8SztLXcHwl00Op3ZEbC8aTkuUQIDAQAB";
        }
        // The preferences are read after the if/else because the chosen defaults serve as the
        // fallbacks passed to getString.
        SharedPreferences pf = AvsUtil.getPreferences(context);
        appId = pf.getString("iot_client_id", appId);
        baseUrl = pf.getString("iot_base_url", baseUrl);
        publicKey = pf.getString("iot_public_key", publicKey);
    }


    /**
     * Every request gets Content-Type and clientId headers. Authorization is added only for a
     * non-empty token, so passing "" or null leaves it out, and the token is sent as given with no
     * prefix added.
     */
    private static List<HttpRequestUtils.Param> buildHeaders(String accessToken) {
        List<HttpRequestUtils.Param> params = new ArrayList<>();
        params.add(new HttpRequestUtils.Param("Content-Type", "application/json"));
        params.add(new HttpRequestUtils.Param("clientId", appId));
        if (!TextUtils.isEmpty(accessToken)) {
            params.add(new HttpRequestUtils.Param("Authorization", accessToken));
        }


        return params;
    }

    /**
     * Sent without an Authorization header, like every account call here except logout.
     */
    public static void lookUpMemberEmail(String email,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/lookupMember";
        LookUpMemberEmailUpload upload = new LookUpMemberEmailUpload();
        upload.setEmail(email);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    public static void signUp(String username, String password, String email,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/signup";
        // encrypted stays an empty string if encryption throws. The stack trace is printed and the
        // request is still posted.
        String encrypted = "";
        try {
            encrypted = RSAutils.encryptByPublicKey(publicKey,password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SignUpUpload upload = new SignUpUpload();
        upload.setUsername(username);
        upload.setPassword(encrypted);
        upload.setEmail(email);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    /**
     * Uses the same empty-password fallback as signUp when encryption throws.
     */
    public static void signIn(String username, String password,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/login";
        String encrypted = "";
        try {
            encrypted = RSAutils.encryptByPublicKey(publicKey,password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SignInUpload upload = new SignInUpload();
        upload.setUsername(username);
        upload.setPassword(encrypted);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    public static void confirmSignUp(String username, String code,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/confirm";
        VerificationUpload upload = new VerificationUpload();
        upload.setUsername(username);
        upload.setCode(code);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    public static void forgetPassword(String username,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/forgetPassword";
        ForgetPasswordUpload upload = new ForgetPasswordUpload();
        upload.setUsername(username);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    /**
     * Only the new password is encrypted; the username and the confirmation code are posted as
     * given.
     */
    public static void confirmForgetPassword(String username, String password, String code,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/confirmForgotPassword";
        String encrypted = "";
        try {
            encrypted = RSAutils.encryptByPublicKey(publicKey,password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ForgetPasswordVerificationUpload upload = new ForgetPasswordVerificationUpload();
        upload.setCode(code);
        upload.setNewPassword(encrypted);
        upload.setUsername(username);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    public static void resendConfirmCode(String username,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/resendConfirmCode";
        ResendConfirmCodeUpload upload = new ResendConfirmCodeUpload();
        upload.setUsername(username);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    /**
     * No Authorization header is sent, so the refresh token in the body is what the server
     * receives to renew the session.
     */
    public static void refreshToken(String username, String refreshToken,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/refreshToken";
        RefreshTokenUpload upload = new RefreshTokenUpload();
        upload.setRefreshToken(refreshToken);
        upload.setUsername(username);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(""),upload);
    }

    /**
     * The body is an empty string rather than an upload object, so the Authorization header is the
     * only account data sent.
     */
    public static void logout(String accessToken,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/security/logout";
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(accessToken),"");
    }

    /**
     * Each argument is copied onto AddDeviceUpload without checks, so null values go to the
     * serializer unchanged.
     */
    public static void registerDevice(String accessToken, String deviceName, String deviceGroup, String deviceUid, String activationCode, String macAddress, String deviceTypeId, String deviceVersion, EndpointsBean endpointsBean, List<AddDeviceUpload.ChildDevicesBean> childDevicesBeans,HttpRequestUtils.ResultCallback callback) {
        String url = baseUrl + "/device/register";
        AddDeviceUpload upload = new AddDeviceUpload();
        upload.setActivationCode(activationCode);
        upload.setChildDevices(childDevicesBeans);
        upload.setDeviceEndpoint(endpointsBean);
        upload.setDeviceGroupName(deviceGroup);
        upload.setDeviceName(deviceName);
        upload.setDeviceTypeId(deviceTypeId);
        upload.setMacAddress(macAddress);
        upload.setDeviceUid(deviceUid);
        upload.setDeviceVersion(deviceVersion);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(accessToken),upload);
    }

    public static void saveLiveLocation(@NonNull LocationUpload upload,@NonNull String accessToken,HttpRequestUtils.ResultCallback callback){
        String url = baseUrl + "/member/location/live/save";
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(accessToken),upload);
    }

    public static void saveDefaultLocation(@NonNull DefaultLocationUpload upload,@NonNull String accessToken,HttpRequestUtils.ResultCallback callback){
        String url = baseUrl + "/member/location/save";
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(accessToken),upload);
    }

    /**
     * Although this reads data, it posts locationType in a JSON body instead of sending a query.
     */
    public static void getLocation(String locationType,@NonNull String accessToken,HttpRequestUtils.ResultCallback callback){
        String url = baseUrl + "/member/location/get";
        LocationTypeUpload upload = new LocationTypeUpload();
        upload.setLocationType(locationType);
        OkHttpUtils.getInstance().post(url,callback,buildHeaders(accessToken),upload);
    }



}
