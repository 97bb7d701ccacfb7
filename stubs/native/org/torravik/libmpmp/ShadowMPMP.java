/*
 * Stand-in for libMPMP, the plug-in's native half that renders the video texture into the engine's
 * texture and hands events to the engine's scripts. A Robolectric shadow of MPMP: no library is
 * loaded, and each native method only keeps what it is handed, so the engine's side can be read.
 */
package org.torravik.libmpmp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.torravik.media.MPMP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = MPMP.class, isInAndroidSdk = false)
public class ShadowMPMP {
    /** The players the native side holds, by id. */
    public static final Map<Integer, MPMP> players = new HashMap<>();
    private static int lastTexture = 0;

    /** Event numbers in the order the engine's scripts receive them. */
    public final List<Integer> events = new ArrayList<>();
    public int texture;
    public int draws;
    public float[] lastMatrix;
    public int videoWidth;
    public int videoHeight;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public void NativeNewMediaPlayer(int mpID, MPMP instance) {
        players.put(mpID, instance);
    }

    @Implementation
    public void NativeInitGLComponents(int id) {
        texture = ++lastTexture;
    }

    @Implementation
    public int NativeGetSurfaceTexture(int mpID) {
        return texture;
    }

    @Implementation
    public void NativeDraw(int mpID, float[] surfaceMatrix) {
        draws++;
        lastMatrix = surfaceMatrix.clone();
    }

    @Implementation
    public void NativeSetVideoSize(int id, int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Implementation
    public void NativeManagedCallback(int id, int event) {
        events.add(event);
    }

    @Implementation
    public void NativeDestroyMediaPlayer(int id) {
        players.remove(id);
    }
}
