/*
 * Part of the Robolectric host: the phone's media player reads what it is given. Robolectric's
 * MediaPlayer plays only the sources it has been told of, so each source is read here as a
 * player would read it (a raw resource's file descriptor, a file, or an http stream, which is
 * fetched) and plays for the length its WAV header gives.
 */
package com.selnevex.run;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaPlayerHost {
    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            ByteBuffer header = ByteBuffer.allocate(44);
            try {
                new FileInputStream(fd).getChannel().read(header, offset);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info(header.array()));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field uri = DataSource.class.getDeclaredField("dataSource");
                uri.setAccessible(true);
                String path = (String) uri.get(source);
                try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                    return info(in.readNBytes(44));
                }
            } catch (ReflectiveOperationException | IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Data bytes over bytes per second give the length.
     */
    private static ShadowMediaPlayer.MediaInfo info(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
    }
}
