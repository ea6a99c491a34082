/*
 * Checks which playback path OuyaSFX picks for each effect and that OuyaButton starts its sounds
 * before calling the caller's listeners. It reads the private static pools of OuyaSFX's nested
 * sound classes through reflection, and it records every MediaPlayer created through the shadow's
 * create listener. Host.configureMedia lets any media source open as a short clip.
 */
package tv.zalvetra.console.sfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import tv.zalvetra.Host;
import tv.zalvetra.console.util.R;
import tv.zalvetra.console.widgets.OuyaButton;

@RunWith(RobolectricTestRunner.class)
public class OuyaSFXTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh activity and an
     * empty list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<MediaPlayer> created = new ArrayList<MediaPlayer>();

    @Before
    public void configureMedia() {
        Host.configureMedia();
        // Every MediaPlayer is appended in creation order, which lets a test find the newest one
        // or count new players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    private static SoundPool soundPool() throws Exception {
        // Reaches the static pool field of the nested SoundPoolSound class; renaming that class or
        // field makes this throw.
        Field pool = Class.forName(OuyaSFX.class.getName() + "$SoundPoolSound").getDeclaredField("pool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(null);
    }

    /** The pooled MediaPlayer that holds the effect, or null. */
    private static MediaPlayer playerFor(OuyaSFX.Effect effect) throws Exception {
        Class<?> sound = Class.forName(OuyaSFX.class.getName() + "$MediaPlayerSound");
        Field poolField = sound.getDeclaredField("playerPool");
        poolField.setAccessible(true);
        // Returns the first pooled entry whose effect is the same constant, compared by identity.
        for (Object player : (List<?>) poolField.get(null)) {
            Field effectField = player.getClass().getDeclaredField("effect");
            Field mpField = player.getClass().getDeclaredField("mp");
            effectField.setAccessible(true);
            mpField.setAccessible(true);
            if (effectField.get(player) == effect) {
                return (MediaPlayer) mpField.get(player);
            }
        }
        return null;
    }

    @Test
    public void stereoEffectsPlayFromTheSoundPoolAndOthersFromAMediaPlayer() throws Exception {
        OuyaSFX sfx = OuyaSFX.getInstance(activity);
        // Clears earlier plays so that the asserts count only plays from this test.
        shadowOf(soundPool()).clearPlayed();
        for (OuyaSFX.Effect effect : OuyaSFX.Effect.values()) {
            sfx.playSoundEffect(effect);
        }
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.tile_focus_stereo));
        assertTrue(!shadowOf(soundPool()).wasResourcePlayed(R.raw.pairing_success_surround));
        assertTrue(created.size() > 0);
        // The newest player is checked as the game click, which holds only if GAME_CLICK is the
        // last effect in Effect.values() order that creates a player.
        MediaPlayer last = created.get(created.size() - 1);
        assertTrue(last.isPlaying());
        assertEquals(R.raw.game_click_surround, shadowOf(last).getSourceResId());

        created.clear();
        sfx.playSoundEffect(OuyaSFX.Effect.GAME_CLICK);
        // No new player means the pooled player was reused for the replay.
        assertEquals("the player that holds the effect replays it", 0, created.size());
        assertTrue(last.isPlaying());
    }

    @Test
    public void buttonPlaysItsSoundsBeforeTheCallersListeners() throws Exception {
        OuyaButton button = new OuyaButton(activity, null);
        final List<String> calls = new ArrayList<String>();
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    calls.add("click sound playing " + playerFor(OuyaSFX.Effect.BUTTON_CLICK).isPlaying());
                } catch (Exception e) {
                    calls.add("click sound missing " + e);
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                calls.add("focus " + hasFocus);
            }
        });
        shadowOf(soundPool()).clearPlayed();
        // Pausing any existing click player means the assert at 905 can only see playback started
        // by the click itself.
        MediaPlayer click = playerFor(OuyaSFX.Effect.BUTTON_CLICK);
        if (click != null) {
            click.pause();
        }

        // The caller's listener records whether the click sound is already playing when it runs,
        // which proves the sound starts first.
        button.performClick();
        assertEquals("click sound playing true", calls.get(0));
        // Calling the installed listener directly stands for a gain and then a loss of focus
        // without any layout; the asserts show that both calls reach the caller's listener in
        // order.
        button.getOnFocusChangeListener().onFocusChange(button, true);
        button.getOnFocusChangeListener().onFocusChange(button, false);
        assertEquals("focus true", calls.get(1));
        assertEquals("focus false", calls.get(2));
        // Exactly one focus playback across the gain and the loss.
        assertEquals(1, shadowOf(soundPool()).getResourcePlaybacks(R.raw.button_focus_stereo).size());
    }
}
