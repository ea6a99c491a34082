package tv.zalvetra;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that the console's firmware plays: its media stack and its system services.
 */
public final class Host {
    private Host() {
    }

    /** Lets MediaPlayer open any source as a short clip, as the device's media stack would. */
    public static void configureMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80, 0));
    }

    /** Registers a system service under a name for one context, as the firmware does. */
    public static void registerSystemService(Context context, String name, Object service) {
        Context base = ((ContextWrapper) context).getBaseContext();
        Shadow.<ShadowContextImpl>extract(base).setSystemService(name, service);
    }

    /**
     * Runs the main looper until the condition holds or the time is up, while background work
     * goes on. Tells whether the condition holds.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Listens on port 80 of this machine, where the tests' hosts file points the vendor's server
     * names, so that they answer a connection. Close it to make them unreachable again.
     */
    public static ServerSocket serveVendorHosts() throws IOException {
        return new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
    }
}
