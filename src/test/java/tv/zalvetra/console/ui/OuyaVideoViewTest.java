/*
 * Checks that the video view keeps itself registered as the player's prepared and error listener
 * while forwarding both events to the caller's listeners. It also checks that volume fades run
 * stepwise on a timer thread until they hit their target, and that a direct volume set or a newer
 * fade takes over from a running one. The playback position is checked to survive a pause.
 */
package tv.zalvetra.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.Host;

@RunWith(RobolectricTestRunner.class)
public class OuyaVideoViewTest {
    /**
     * JUnit builds a new test instance for every test method, so each test starts with a fresh
     * view.
     */
    private final OuyaVideoView view = new OuyaVideoView(RuntimeEnvironment.getApplication());

    @Test
    public void preparedPlaybackLoopsAndListenersAreForwarded() {
        final List<String> calls = new ArrayList<String>();
        view.setOnPreparedListener(mp -> calls.add("prepared"));
        view.setOnErrorListener((mp, what, extra) -> {
            calls.add("error " + what);
            return false;
        });
        // The shadow reports what is registered on the underlying view, so setting the caller's
        // listener must not displace the view itself.
        assertSame("the view stays the player's listener", view, shadowOf(view).getOnPreparedListener());
        assertSame(view, shadowOf(view).getOnErrorListener());

        MediaPlayer player = new MediaPlayer();
        // Calling onPrepared directly runs the view's own handling: it must turn looping on for
        // the player and then forward to the caller's listener, which records "prepared".
        view.onPrepared(player);
        assertTrue(player.isLooping());
        // The view reports the error as handled even though the caller's listener returned false,
        // and it still forwards "error 1".
        assertTrue("errors are reported handled", view.onError(player, 1, 2));
        assertEquals("[prepared, error 1]", calls.toString());
    }

    @Test
    public void fadeStepsToTheTargetAndSetVolumeCancelsIt() throws InterruptedException {
        view.fadeVolume(0.3f);
        // The fade steps on another thread, so the test waits for the target; the following sleep
        // then shows no later step moves past 0.3.
        assertTrue(Host.waitFor(() -> view.getVolume() == 0.3f, 5000));
        Thread.sleep(100);
        assertEquals("the fade stops at its target", 0.3f, view.getVolume(), 0f);

        view.fadeVolume(1f);
        // Setting the volume right after starting a fade to 1 must cancel it, or 100 ms later the
        // volume would have climbed past 0.5.
        view.setVolume(0.5f);
        Thread.sleep(100);
        assertEquals(0.5f, view.getVolume(), 0f);

        // A new fade asked for while the old fade's last step runs takes over from it.
        final AtomicBoolean refaded = new AtomicBoolean();
        view.start();
        view.onPrepared(new MediaPlayer() {
            @Override
            public void setVolume(float left, float right) {
                // A java.util.Timer thread is named "Timer-N", so this fires only inside a fade
                // step; compareAndSet makes it start the new fade just once.
                if (Thread.currentThread().getName().startsWith("Timer") && refaded.compareAndSet(false, true)) {
                    view.fadeVolume(0.2f);
                }
            }
        });
        // A fade from 0.5 to 0.49 is tiny, so the step that calls setVolume is its last, and the
        // new fade to 0.2 must survive the old fade finishing.
        view.fadeVolume(0.49f);
        assertTrue(Host.waitFor(() -> Math.abs(view.getVolume() - 0.2f) < 1e-4, 5000));
    }

    @Test
    public void positionIsKeptAcrossPause() {
        view.start();
        view.seekTo(1234);
        view.pause();
        // After the pause, seekTo(0) must not replace the position saved at pause, so 1234 is
        // still reported.
        view.seekTo(0);
        assertEquals(1234, view.getCurrentPosition());
    }
}
