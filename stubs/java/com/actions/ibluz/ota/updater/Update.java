/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: one firmware update: the image, its part configuration and the listener for its
 * progress. The stand-in's image carries its version and the module number it is built for in a
 * first line "AOTA <version> <module>"; an image without that line is for the normal partition.
 */
package com.actions.ibluz.ota.updater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Update {
    static final String NORMAL_PART = "普通分区";
    final byte[] firmware;
    final OnUpdateListener listener;

    private Update(Builder builder) {
        firmware = builder.firmware;
        listener = builder.listener;
    }

    public String getFileVersion() {
        return header(1, "");
    }

    public String getModuleNum() {
        return header(2, NORMAL_PART);
    }

    private String header(int field, String otherwise) {
        int end = 0;
        while (end < firmware.length && end < 128 && firmware[end] != '\n') {
            end++;
        }
        String[] parts = new String(firmware, 0, end, StandardCharsets.UTF_8).split(" ");
        return parts.length == 3 && parts[0].equals("AOTA") ? parts[field] : otherwise;
    }

    public static class Builder {
        private byte[] firmware = new byte[0];
        private OnUpdateListener listener;

        public Builder addFirmware(String path) throws IOException {
            firmware = Files.readAllBytes(new File(path).toPath());
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in device has one partition layout, so the configuration changes nothing. */
        public Builder partConfig(UpdatePartConfig config) {
            return this;
        }

        public Update build() {
            return new Update(this);
        }
    }
}
