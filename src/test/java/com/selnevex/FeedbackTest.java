/*
 * Tests feedback and logging against a local Helpdesk server. SendFeedback uploads a zip of the
 * app, crash and firmware logs with the form fields, files a ticket and answers with the upload's
 * confirmation id; once both are confirmed the zip is removed. App start and a BLE connect timeout
 * also send feedback of their own, a 45 s poll or a 50 s countdown decides failure, granted
 * permissions start log capture, and the crash handler writes crash files and prunes old ones.
 * Helpers point the app's preferences at the server and idle the main looper until a condition
 * holds.
 */
package com.selnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.service.LogCatService;
import com.selnevex.stub.Helpdesk;
import com.selnevex.utils.crash.CrashHandler;
import com.selnevex.utils.crash.DateFormats;
import com.selnevex.utils.resource.LogPaths;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Feedback with log upload, log capture and crash logs. FeedBackRNManager is instrumented so that
 * its 45 s poll reads Robolectric's clock, as its 50 s countdown does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selnevex.feedback")
public class FeedbackTest {
    /**
     * Starts a Helpdesk and stores the ticket and upload URLs the app reads; a null ticketUrl
     * means the Helpdesk's own ticket endpoint, otherwise the given URL is used.
     */
    private static Helpdesk serve(String ticketUrl) throws IOException {
        Helpdesk helpdesk = Helpdesk.start();
        // commit writes synchronously, so the URLs are stored before the app starts and reads
        // them.
        AvsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url_helpdesk", ticketUrl != null ? ticketUrl : helpdesk.url("/api/v2/tickets.json"))
                .putString("url_log_upload", helpdesk.url("/api/v2/logs")).commit();
        return helpdesk;
    }

    /**
     * Returns the element at index once the list has grown past it; waitFor fails the test if it
     * never does.
     */
    private static <T> T await(List<T> list, int index) {
        waitFor(() -> list.size() > index);
        return list.get(index);
    }

    /**
     * Up to 1000 rounds, about 10 s plus idling: idle() runs what the app posted to the main
     * looper, and the 10 ms sleep lets background threads such as the HTTP work move on.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for a ticket with that subject and returns the first such one.
     */
    private static Helpdesk.Ticket ticket(Helpdesk helpdesk, String subject) {
        waitFor(() -> helpdesk.tickets.stream().anyMatch(t -> t.ticket.get("subject").getAsString().equals(subject)));
        return helpdesk.tickets.stream().filter(t -> t.ticket.get("subject").getAsString().equals(subject)).findFirst().get();
    }

    private static WritableNativeMap feedback(String subject, String email, String comment) {
        WritableNativeMap settings = new WritableNativeMap();
        settings.putString("subject", subject);
        settings.putString("email", email);
        settings.putString("comment", comment);
        return settings;
    }

    private static void write(String dir, String name, String text) throws IOException {
        // mkdirs first, so the FileWriter doesn't fail on a missing folder.
        new File(dir).mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(text);
        }
    }

    /**
     * True if the app's tag logged exactly this message in Robolectric's captured log.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("RN_APP_TAG").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void feedbackSendsTheTicketAndTheLogsAndAnswersTheConfirmationId() throws IOException {
        Helpdesk helpdesk = serve(null);
        JsSide js = JsSide.start();
        // App start sends an upload of its own (index 0), so the test waits for it before sending
        // its own.
        await(helpdesk.uploads, 0);
        write(LogPaths.APP_LOG_DIR, "app-1.log", "app line");
        write(LogPaths.CRASH_DIR, "crash-1.log", "crash line");
        write(LogPaths.FIRMWARE_DIR, "ota.log", "firmware line");

        // Slot 1 holds the error (null on success), slot 2 the confirmation id.
        Object[] answer = js.call("FeedBackRNManager", "SendFeedback", feedback("No sound", "ann@example.com", "It stopped"));
        assertNull(answer[1]);
        Helpdesk.Upload upload = await(helpdesk.uploads, 1);
        assertEquals(upload.confirmId, answer[2]);
        assertEquals("selnevex", upload.fields.get("appName"));
        assertEquals("No sound", upload.fields.get("subject"));
        assertEquals("ann@example.com", upload.fields.get("email"));
        assertEquals("It stopped", upload.fields.get("desc"));
        assertEquals("app line", upload.zip.get("App/app-1.log"));
        assertEquals("crash line", upload.zip.get("Crash/crash-1.log"));
        assertEquals("firmware line", upload.zip.get("Firmware/ota.log"));
        // The zip also holds a directory entry for the Firmware folder.
        assertTrue(upload.zip.containsKey("Firmware/"));

        Helpdesk.Ticket ticket = ticket(helpdesk, "No sound");
        assertEquals("{\"ticket\":{\"subject\":\"No sound\",\"comment\":{\"body\":\"It stopped\"},"
                + "\"requester\":{\"locale_id\":1,\"email\":\"ann@example.com\"}}}", ticket.json);
        assertEquals("Basic QVBJX1VTRVI6QVBJX1BBU1NXT1JE", ticket.authorization);
        // with both confirmed the session ends on the next poll and the zip goes
        assertTrue(new File(LogPaths.LOG_ZIP).exists());
        waitFor(() -> !new File(LogPaths.LOG_ZIP).exists());

        // The Helpdesk answers 400 for an email without a domain; the error text goes to slot 1
        // and the id is empty.
        answer = js.call("FeedBackRNManager", "SendFeedback", feedback("No sound", "ann", "It stopped"));
        assertEquals("HTTP 400: invalid email", answer[1]);
        assertEquals("", answer[2]);
    }

    @Test
    public void moduleStartAndBleConnectTimeoutSendFeedbackOfTheirOwn() throws IOException {
        Helpdesk helpdesk = serve(null);
        JsSide js = JsSide.start();
        // App start files its own ticket with a fixed subject, and its upload carries a fixed
        // email.
        ticket(helpdesk, "打开APP");
        assertEquals("q@qq.com", await(helpdesk.uploads, 0).fields.get("email"));

        js.call("LPAVSManagerRN", "setProtocolType", "ble");
        js.idle(100);
        // Sets BLE state 6 on the manager directly, the state BleLinkTest sees after a 60 s scan
        // finds nothing.
        LPAVSManager.getInstance(js.activity).getBtManager().setLpBleState(6);
        assertEquals(6, js.await("LPVSBTManagerStateChangeNotify", 0, 2000)[1]);
        // The timeout ticket's subject is its description followed by three dots.
        assertEquals("ble连接超时", ticket(helpdesk, "ble连接超时...").ticket.get("description").getAsString());
        assertEquals("user@example.com", await(helpdesk.uploads, 1).fields.get("email"));
        waitFor(() -> !new File(LogPaths.LOG_ZIP).exists());
    }

    @Test
    public void outcomeIsFailureAfter45sWithoutTheTicketOrAt50sByTheCountdown() throws IOException {
        // Loopback-only socket that queues connections but never answers, so the ticket request
        // hangs.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            serve("http://127.0.0.1:" + silent.getLocalPort() + "/api/v2/tickets.json");
            JsSide js = JsSide.start();
            assertNull(js.call("FeedBackRNManager", "SendFeedback", feedback("Hum", "bo@example.com", "Loud"))[1]);
            // 46 s passes the 45 s poll, which finds the ticket unconfirmed and logs the send
            // timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
            waitFor(() -> logged("SendDebugLog send timeout!"));
            js.idle(100);
            // Now 56 s in all, beyond 50 s, yet the countdown logs nothing once the poll has ended
            // the session.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse(logged("SendDebugLog action timeout!"));
            // the upload was confirmed but the ticket was not: no success, the zip stays
            assertTrue(new File(LogPaths.LOG_ZIP).exists());

            assertNull(js.call("FeedBackRNManager", "SendFeedback", feedback("Hum", "bo@example.com", "Loud"))[1]);
            // A fresh send; 51 s in one step reaches the 50 s countdown, which logs the action
            // timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
            assertTrue(logged("SendDebugLog action timeout!"));
        }
    }

    @Test
    public void grantedPermissionsStartTheLogCaptureIntoTheAppFolder() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsSide js = JsSide.start();
        js.call("LPAVSManagerRN", "setProtocolType", "ble");
        js.idle(100);
        // With permissions granted, taking BLE starts LogCatService; Robolectric records only the
        // intent, so the test builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogCatService.class.getName(), started.getComponent().getClassName());

        ServiceController<LogCatService> service = Robolectric.buildService(LogCatService.class, started).create();
        Log.i("FeedbackTest", "a line for the App folder");
        // The capture file is named after today's date, so the line lands in today's file.
        File log = new File(LogPaths.APP_LOG_DIR, "app-" + DateFormats.formatDate(new Date()) + ".log");
        // Lines are stored in logcat form, level letter, tag, then message.
        waitFor(() -> log.exists() && read(log).contains("I/FeedbackTest: a line for the App folder"));
        service.destroy();
    }

    @Test
    public void crashLogIsWrittenToTheCrashFolderAndOldOnesArePruned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler handler = CrashHandler.getInstance();
        // getInstance installs the handler as the default uncaught-exception handler.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        // uncaughtException ends the process after this, so the test calls the part that writes
        Method handleException = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        // setAccessible lets the reflective call past Java's access checks.
        handleException.setAccessible(true);
        handleException.invoke(handler, new IllegalStateException("boom", new IOException("disk full")));
        // The pattern wants a four-digit group and five two-digit groups, so a name like
        // crash-1.log doesn't count and exactly one new file must be there.
        File[] logs = new File(LogPaths.CRASH_DIR).listFiles((dir, name) -> name.matches("crash-\\d{4}(-\\d\\d){5}\\.log"));
        assertEquals(1, logs.length);
        String text = read(logs[0]);
        assertTrue(text.contains("versionName=1.0"));
        assertTrue(text.contains("MODEL="));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Caused by: java.io.IOException: disk full"));

        write(LogPaths.CRASH_DIR, "crash-" + DateFormats.formatDaysFromNow(-8) + "-10-00-00.log", "old");
        write(LogPaths.CRASH_DIR, "crash-" + DateFormats.formatDaysFromNow(-7) + "-10-00-00.log", "week");
        // With 7 days kept, the file dated 8 days back goes while the 7-day-old one and today's
        // stay.
        handler.clearOldLogs(7);
        assertFalse(new File(LogPaths.CRASH_DIR, "crash-" + DateFormats.formatDaysFromNow(-8) + "-10-00-00.log").exists());
        assertTrue(new File(LogPaths.CRASH_DIR, "crash-" + DateFormats.formatDaysFromNow(-7) + "-10-00-00.log").exists());
        assertTrue(logs[0].exists());
    }

    /**
     * Gives "" when the file can't be read, so waitFor keeps polling until it exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
