package com.selnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.run.JsSide;
import com.selnevex.stub.FirmwareServer;
import com.selnevex.stub.SppSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SppUpgradeTest {
    static final String OTA = "LPAVSOTAManagerRN", CAN_UPGRADE = "LPAVSOTAManagerCanUpgradeNotify",
            PROGRESS = "LPAVSOTAUpdatingProgressNotify", SUCCESS = "LPAVSOTAUpdateSuccessNotify",
            FAILED = "LPAVSOTAUpdateFailedErrorNotify";

    /**
     * Job 1 and 2 over SPP: the device information leads to a signed check (qa 0 checks without
     * the debug switch) and the upgrade event; start() downloads and the BES speaker refuses the
     * configuration (error 2). It restarts and 1.10 is out, newer than the 1.9 kept (as numbers,
     * not text), so start() downloads it and sends it in blocks, one of them garbled and sent
     * again, with progress 0-20 then 20-100. Back on 1.10, only a QA release is newer: no event.
     * An older chip that doesn't answer the file information takes 1.12 in the old profile.
     */
    @Test
    public void besSpeakerIsCheckedRefusesThenTakesTheNewestFirmwareInBlocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirmwareServer server = FirmwareServer.start();
        server.publish(new FirmwareServer.Release("selnevex-sp1", "1.9", "2", "sp1-1.9.bin", firmware(1, 2004), false));
        server.pointAt(app);
        JsSide js = JsSide.start();
        assertTrue(js.constants(OTA).containsKey("lp_avs_upgrading_progress_state"));
        SppSpeaker speaker = new SppSpeaker(app);
        speaker.refuseUpgrade = true;
        js.call("LPAVSManagerRN", "setProtocolType", "spp");
        speaker.connectHeadset();

        WritableNativeMap offer = (WritableNativeMap) js.await(CAN_UPGRADE, 0, 15000)[1];
        assertTrue(server.requests.contains("GET /apiv1/bt/checkota/?project=selnevex-sp1&mainversion=1.2&subversion=7&qa=0"));
        assertEquals("{\"type\":\"bes\",\"mainVersion\":\"1.2\",\"subVersion\":\"7\",\"newMainVersion\":\"1.9\",\"newSubVersion\":\"2\","
                + "\"reboot\":false,\"firmwareUrl\":\"" + server.url("/firmware/selnevex-sp1/1.9-2/sp1-1.9.bin") + "\","
                + "\"releaseNote\":{\"zh-Hans\":\"固件 1.9.2\",\"en\":\"Firmware 1.9.2 for selnevex-sp1\"}}", offer.toString());

        js.call(OTA, "start");
        assertEquals(2, js.await(FAILED, 0, 15000)[1]);
        assertTrue(server.requests.contains("GET /firmware/selnevex-sp1/1.9-2/sp1-1.9.bin bytes=0-2003"));
        // the configuration came in two packets (the speaker takes 64 bytes), then no image packet
        assertEquals(1, speaker.count(0xA1, 0x80, 0x1E, 0x00, 0x86));
        assertEquals(0, speaker.count(0xA1, 0x80, 0x15, 0x00, 0x85));

        byte[] newest = firmware(2, 2004);
        server.publish(new FirmwareServer.Release("selnevex-sp1", "1.10", "0", "sp1-1.10.bin", newest, false));
        speaker.refuseUpgrade = false;
        speaker.garble = true;
        speaker.reboot();
        speaker.connectHeadset();
        assertEquals("1.10", ((WritableNativeMap) js.await(CAN_UPGRADE, 1, 15000)[1]).getString("newMainVersion"));
        int before = js.count(PROGRESS);
        js.call(OTA, "start");
        assertTrue((Integer) js.await(PROGRESS, before + 10, 15000)[1] > 20);
        assertEquals(true, js.call(OTA, "getIsUpgrading")[1]);
        assertEquals(true, js.await(SUCCESS, 0, 20000)[1]);
        assertEquals(false, js.call(OTA, "getIsUpgrading")[1]);
        assertTrue(server.requests.contains("GET /firmware/selnevex-sp1/1.10-0/sp1-1.10.bin bytes=0-2003"));
        assertArrayEquals(Arrays.copyOf(newest, 2000), speaker.installed);
        // 2000 bytes in 100 blocks of 20, each closed by its CRC32; the garbled one twice
        assertEquals(101, speaker.count(0xA1, 0x80, 0x09, 0x00, 0x82, 'B', 'E', 'S', 'T'));
        // downloading up to 20, upgrading from 20
        assertTrue(assertProgress(js, before).contains(20));

        server.publish(new FirmwareServer.Release("selnevex-sp1", "1.11", "0", "sp1-1.11.bin", firmware(3, 2004), true));
        speaker.mainVersion = "V1.10";
        speaker.subVersion = "0";
        speaker.reboot();
        speaker.connectHeadset();
        String check = "GET /apiv1/bt/checkota/?project=selnevex-sp1&mainversion=1.10&subversion=0&qa=0";
        for (int i = 0; i < 1500 && !server.requests.contains(check); i++) {
            js.idle(10);
        }
        js.idle(500);
        assertTrue(server.requests.contains(check));
        assertNull(js.await(CAN_UPGRADE, 2, 0));

        // an older chip leaves the file information unanswered: 5 s on, the image goes in the
        // old profile's packets of 256 bytes
        byte[] old = firmware(5, 2004);
        server.publish(new FirmwareServer.Release("selnevex-sp1", "1.12", "0", "sp1-1.12.bin", old, false));
        speaker.oldProfile = true;
        speaker.reboot();
        speaker.connectHeadset();
        assertEquals("1.12", ((WritableNativeMap) js.await(CAN_UPGRADE, 2, 15000)[1]).getString("newMainVersion"));
        js.call(OTA, "start");
        assertEquals(true, js.await(SUCCESS, 1, 20000)[1]);
        assertNotNull(js.await(() -> Arrays.equals(Arrays.copyOf(old, 2000), speaker.installed) ? speaker : null, 5000));
    }

    /** The progress after the first skip events, which must rise to 100. */
    static List<Integer> assertProgress(JsSide js, int skip) {
        List<Integer> progress = new ArrayList<>();
        for (Object[] event : js.context.received()) {
            if (event[0].equals(PROGRESS)) {
                progress.add((Integer) event[1]);
            }
        }
        progress = progress.subList(skip, progress.size());
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        return progress;
    }

    static byte[] firmware(long seed, int length) {
        byte[] image = new byte[length];
        new Random(seed).nextBytes(image);
        return image;
    }
}
