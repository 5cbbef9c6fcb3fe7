package androidx.tracing;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.media.browse.MediaBrowser;

import androidx.media3.session.MediaSessionService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the number of bytes read into bArr from offset i, or -1 once the input has ended.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        return inputReader.read(bArr, i, i2);
    }

    /**
     * Yields -1 when the input length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * A non-InputReader argument throws ClassCastException; null passes through as null.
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
     * The int is a flags value for stopForeground.
     */
    public static void m(MediaSessionService mediaSessionService, int i) {
        mediaSessionService.stopForeground(i);
    }

    public static void m$1() {
    }
}
