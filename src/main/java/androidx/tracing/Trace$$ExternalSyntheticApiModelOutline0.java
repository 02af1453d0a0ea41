/*
 * Static helpers that each construct one Android platform object or make one platform call,
 * passing their arguments through unchanged.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.security.keystore.KeyGenParameterSpec;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void m_2() {
    }

    /**
     * The three ints go to the PerformancePoint constructor in the order given.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        // The list becomes the time bar's system gesture exclusion rectangles.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    /**
     * The alias string and purposes int are handed straight to the builder constructor.
     */
    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static /* synthetic */ void m$1() {
    }
}
