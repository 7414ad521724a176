/*
 * Stand-in for the device's media check (stubs/, see README): MediaMetadataRetriever here reports a
 * video track ("yes" for METADATA_KEY_HAS_VIDEO) for a file that starts with an MP4/QuickTime ftyp box
 * or a WebM/Matroska header, and nothing otherwise.
 */
package org.welnodex.doublefeature.stubs;

import android.media.MediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class VideoProbe extends ShadowMediaMetadataRetriever {
    private boolean video;

    @Implementation @Override protected void setDataSource(String path) {
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(path)) {
            int read = in.readNBytes(head, 0, head.length);
            video = read >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p'
                    || read >= 4 && (head[0] & 255) == 0x1a && (head[1] & 255) == 0x45 && (head[2] & 255) == 0xdf && (head[3] & 255) == 0xa3;
        } catch (IOException unreadable) {
            throw new IllegalArgumentException(unreadable);
        }
    }

    @Implementation @Override protected String extractMetadata(int key) {
        return key == MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO && video ? "yes" : null;
    }
}
