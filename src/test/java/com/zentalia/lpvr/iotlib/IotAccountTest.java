package com.zentalia.lpvr.iotlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnevex.stub.IotCloudServer;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IotAccountTest {
    private Application app;
    private IotCloudServer server;
    private LPAWSIOTManager iot;
    private LPAWSIOTAccount account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new IotCloudServer();
        iot = IotCalls.start(app, server);
        account = iot.getLPAWSIOTAccount();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accountCallsAnswerTheirCallbacksAndSendPasswordsRsaEncrypted() throws Exception {
        IotCalls calls = new IotCalls();
        // Signing in before the sign-up is confirmed is refused, and the state broadcast is the
        // same 2 seen after sign-out.
        account.iotSignUp("ann", "Secret-1", "ann@example.com", calls);
        calls.ok();
        account.iotSignIn("ann", "Secret-1", calls);
        assertEquals("User is not confirmed.", calls.next());
        assertEquals(2, broadcastState());
        // PKCS#1 v1.5 padding is random: the same password travels as two different 128-byte
        // blocks, each of which the server's private key opens
        String signUpBlock = sent("/security/signup", "password");
        String signInBlock = sent("/security/login", "password");
        assertNotEquals(signUpBlock, signInBlock);
        // An RSA block is as long as the key's modulus, so 128 bytes means a 1024-bit key.
        assertEquals(128, Base64.getDecoder().decode(signInBlock).length);
        assertEquals("Secret-1", server.decrypt(signUpBlock));

        account.iotConfirmSignup("ann", "wrong", calls);
        assertEquals("Invalid verification code provided, please try again.", calls.next());
        account.iotResendConfirmCode("ann", calls);
        calls.ok();
        // The code is read after the resend, so it is the one the server holds for ann now.
        account.iotConfirmSignup("ann", server.codes.get("ann"), calls);
        calls.ok();
        account.iotSignIn("ann", "Secret-2", calls);
        assertEquals("Incorrect username or password.", calls.next());
        account.iotSignIn("ann", "Secret-1", calls);
        calls.ok();
        // A successful sign-in broadcasts state 0.
        assertEquals(0, broadcastState());
        assertEquals(0, account.getAccountState());

        account.iotLookupMember("ann@example.com", calls);
        ResponseEntity member = calls.ok();
        assertEquals("ann", member.getResult().getUsername());
        // email_verified comes back as the text "true", not as a boolean.
        assertEquals("true", member.getResult().getEmail_verified());
        account.iotLookupMember("bob@example.com", calls);
        assertEquals("User does not exist.", calls.next());

        // the new password, not the code, is encrypted
        account.iotForgetPassword("ann", calls);
        calls.ok();
        // Read after iotForgetPassword, so it is the code that request issued.
        String code = server.codes.get("ann");
        account.iotConfirmForgetPassword("ann", code, "Secret-3", calls);
        calls.ok();
        // The code travels as plain text.
        assertEquals(code, sent("/security/confirmForgotPassword", "code"));
        assertEquals("Secret-3", server.decrypt(sent("/security/confirmForgotPassword", "newPassword")));
        // The old password no longer works once the new one is confirmed.
        account.iotSignIn("ann", "Secret-1", calls);
        assertEquals("Incorrect username or password.", calls.next());
        account.iotSignIn("ann", "Secret-3", calls);
        calls.ok();

        account.iotSignout(calls);
        calls.ok();
        assertEquals(2, broadcastState());
        // The stored account state agrees with the last broadcast.
        assertEquals(2, account.getAccountState());
        // signed out, a call that needs the token is refused rather than left unanswered
        iot.iotGetDefaultLocation("home", calls);
        assertEquals("not login", calls.next());
    }

    @Test
    public void expiredAccessTokenIsRefreshedBeforeTheNextCall() {
        IotCalls.signUpAndIn(server, account, "ann", "Secret-1");
        SharedPreferences prefs = AvsUtil.getPreferences(app);
        String token = prefs.getString("iot_access_token", null);
        // a token counts for 50 minutes from its saving
        long left = prefs.getLong("iot_token_expires", 0) - System.currentTimeMillis();
        assertTrue(left > 2990000 && left <= 3000000);
        IotCalls calls = new IotCalls();
        iot.iotGetDefaultLocation("home", calls);
        assertEquals("No location saved", calls.next());
        // While the token is fresh, no refresh is made and the request carries the saved token
        // right after its path.
        assertEquals(0, count("/security/refreshToken"));
        assertTrue(lastOf("/member/location/get").startsWith("/member/location/get " + token));

        // An expiry 1 ms in the past forces a refresh; commit() writes it before the next call
        // reads it.
        prefs.edit().putLong("iot_token_expires", System.currentTimeMillis() - 1).commit();
        iot.iotGetDefaultLocation("home", calls);
        assertEquals("No location saved", calls.next());
        String refreshed = prefs.getString("iot_access_token", null);
        assertNotEquals(token, refreshed);
        // Exactly one refresh, and the location request then carries the new token.
        assertEquals(1, count("/security/refreshToken"));
        assertTrue(lastOf("/member/location/get").startsWith("/member/location/get " + refreshed));
        // The refreshed token gets a new expiry about 50 minutes ahead.
        assertTrue(prefs.getLong("iot_token_expires", 0) > System.currentTimeMillis() + 2990000);
    }

    @Test
    public void defaultLocationIsSavedAndGotAndTheLivePositionUploaded() {
        IotCalls.signUpAndIn(server, account, "ann", "Secret-1");
        IotCalls calls = new IotCalls();
        DefaultLocationUpload home = new DefaultLocationUpload();
        home.setLocationType("home");
        home.setPlaceId("place-7");
        home.setPlaceName("Home");
        home.setPlaceAddress("1 Main Street");
        home.setPlaceLat(52.52);
        home.setPlaceLng(13.40);
        // The place is uploaded, then read back by its type.
        iot.iotUploadDefaultLocation(home, calls);
        calls.ok();
        iot.iotGetDefaultLocation("home", calls);
        ResponseEntity.ResultBean place = calls.ok().getResult();
        assertEquals("place-7", place.getPlaceId());
        assertEquals("1 Main Street", place.getPlaceAddress());
        // A delta of 0 makes these exact comparisons.
        assertEquals(13.40, place.getPlaceLng(), 0);

        // no last fix anywhere, so LocationUtil asks the GPS provider for one
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The upload is requested before a fix exists, so it waits for the simulated GPS update
        // below.
        iot.iotUploadLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.14);
        fix.setLongitude(11.58);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The upload reaches the server asynchronously, so the test polls until ann's position
        // shows up.
        IotCalls.until(() -> server.livePositions.containsKey("ann"));
        JsonObject live = server.livePositions.get("ann");
        assertEquals(48.14, live.get("placeLat").getAsDouble(), 0);
        assertEquals(11.58, live.get("placeLng").getAsDouble(), 0);
        assertEquals(IotCalls.DEVICE, live.get("deviceUid").getAsString());
    }

    /**
     * Scans from the newest broadcast back to the latest state change and returns its state, or -1
     * when none was sent or the extra is missing.
     */
    private int broadcastState() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (LPAWSIOTAccount.ACTION_STATE_CHANGED.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra(LPAWSIOTAccount.ACCOUNT_STATE, -1);
            }
        }
        return -1;
    }

    /** A field of the last request body posted to path. */
    private String sent(String path, String field) {
        String request = lastOf(path);
        // The body is taken from the first '{' of the logged request, so it must be a JSON object.
        return JsonParser.parseString(request.substring(request.indexOf('{'))).getAsJsonObject().get(field).getAsString();
    }

    /**
     * Returns the last request logged for path, or null if there is none; the trailing space keeps
     * a longer path that starts with the same text from matching.
     */
    private String lastOf(String path) {
        String last = null;
        for (String request : server.requests) {
            last = request.startsWith(path + " ") ? request : last;
        }
        return last;
    }

    /**
     * Counts requests with the same path-and-space match as lastOf.
     */
    private int count(String path) {
        int n = 0;
        for (String request : server.requests) {
            n += request.startsWith(path + " ") ? 1 : 0;
        }
        return n;
    }
}
