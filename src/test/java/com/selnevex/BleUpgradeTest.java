package com.selnevex;

import static com.selnevex.SppUpgradeTest.CAN_UPGRADE;
import static com.selnevex.SppUpgradeTest.FAILED;
import static com.selnevex.SppUpgradeTest.OTA;
import static com.selnevex.SppUpgradeTest.PROGRESS;
import static com.selnevex.SppUpgradeTest.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.stub.BleSpeaker;
import com.selnevex.stub.FirmwareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BleUpgradeTest {
    /**
     * Job 3 and 4 over BLE: a download that fails its MD5 manifest is dropped (error 1); the next
     * breaks off (error 1) and the next start() resumes it from where it broke off. The firmware
     * is for module M2 and the Actions speaker's is M1, then it can't tell its module: error 2 each
     * time. With M2 the upgrade runs through
     * the SDK, stop() suspends it, and started again it runs to the end.
     */
    @Test
    public void actionsSpeakerResumesTheDownloadRefusesAnotherModuleStopsAndUpgrades() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirmwareServer server = FirmwareServer.start();
        byte[] header = "AOTA 1.3 M2\n".getBytes(StandardCharsets.UTF_8);
        byte[] firmware = SppUpgradeTest.firmware(4, 16000);
        System.arraycopy(header, 0, firmware, 0, header.length);
        server.publish(new FirmwareServer.Release("selnevex-sp1", "1.3", "0", "sp1-1.3.ota", firmware, false));
        server.pointAt(app);
        JsSide js = JsSide.start();
        BleSpeaker speaker = BleLinkTest.link(js, false);

        WritableNativeMap offer = (WritableNativeMap) js.await(CAN_UPGRADE, 0, 20000)[1];
        assertEquals("actions", offer.getString("type"));
        assertEquals(true, offer.get("reboot"));

        server.garble = true;
        js.call(OTA, "start");
        assertEquals(1, js.await(FAILED, 0, 10000)[1]);
        server.cutAt = 5000;
        js.call(OTA, "start");
        assertEquals(1, js.await(FAILED, 1, 10000)[1]);
        js.call(OTA, "start");
        assertEquals(2, js.await(FAILED, 2, 10000)[1]);
        assertTrue(server.requests.contains("GET /firmware/selnevex-sp1/1.3-0/sp1-1.3.ota bytes=5000-15999"));
        assertEquals(0, speaker.chunks);
        speaker.module = null;
        js.call(OTA, "start");
        assertEquals(2, js.await(FAILED, 3, 10000)[1]);

        speaker.module = "M2";
        int before = js.count(PROGRESS);
        js.call(OTA, "start");
        js.await(PROGRESS, before + 5, 10000);
        assertEquals(true, js.call(OTA, "getIsUpgrading")[1]);
        js.call(OTA, "stop");
        js.idle(100);
        int chunks = speaker.chunks;
        js.idle(300);
        assertEquals(chunks, speaker.chunks);
        assertTrue(chunks < 100);
        assertEquals(false, js.call(OTA, "getIsUpgrading")[1]);
        assertNull(js.await(SUCCESS, 0, 0));

        before = js.count(PROGRESS);
        js.call(OTA, "start");
        assertEquals(true, js.await(SUCCESS, 0, 20000)[1]);
        assertArrayEquals(firmware, speaker.installed);
        SppUpgradeTest.assertProgress(js, before);
    }
}
