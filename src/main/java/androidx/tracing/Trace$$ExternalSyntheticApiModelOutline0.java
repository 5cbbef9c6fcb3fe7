/*
 * Static helpers that each hand one call straight to an Android media API or cast an object to a
 * media type, so callers get the platform behaviour unchanged; the two no-argument methods do
 * nothing.
 */
package androidx.tracing;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.media.browse.MediaBrowser;

import androidx.media3.session.MediaSessionService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the number of bytes read into buffer from offset, or -1 once the input has ended.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int readLength) throws java.io.IOException {
        return inputReader.read(buffer, offset, readLength);
    }

    /**
     * MediaParser reports -1 here when the total input length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * A null argument passes through; any other non-InputReader object throws ClassCastException.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static MediaBrowser.ItemCallback m_2(Object obj) {
        return (MediaBrowser.ItemCallback) obj;
    }

    public static void m() {
    }

    /**
     * The flags decide what happens to the service's notification when it leaves the foreground.
     */
    public static void m(MediaSessionService mediaSessionService, int flags) {
        mediaSessionService.stopForeground(flags);
    }

    public static void m$1() {
    }
}
