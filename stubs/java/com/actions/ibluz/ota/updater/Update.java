/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: one firmware update: the image, its part configuration and the
 * listener for its progress.
 */
package com.actions.ibluz.ota.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Update {
    final byte[] firmware;
    final OnUpdateListener listener;
    private final UpdatePartConfig config;

    private Update(Builder builder) {
        firmware = builder.firmware;
        listener = builder.listener;
        config = builder.config;
    }

    public String getFileVersion() {
        return config == null ? "" : config.version;
    }

    public String getModuleNum() {
        return config == null ? UpdatePartConfig.NORMAL_PART : config.moduleNum;
    }

    public static class Builder {
        private byte[] firmware = new byte[0];
        private OnUpdateListener listener;
        private UpdatePartConfig config;

        public Builder addFirmware(String path) throws IOException {
            firmware = Files.readAllBytes(new File(path).toPath());
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder partConfig(UpdatePartConfig config) {
            this.config = config;
            return this;
        }

        public Update build() {
            return new Update(this);
        }
    }
}
