/*
 * Plays the console's UI sound effects through one shared instance that maps each Effect to a
 * Sound built when the instance is first created. Effects whose resource entry name contains
 * "stereo" are preloaded into a shared SoundPool and played by id. The rest are streamed through a
 * small pool of MediaPlayer objects, reused by effect and then by least recent use. The Context
 * passed to the first getInstance call is kept in a static field and used for every name lookup
 * and load, so that call must come before any use of Effect.getResName.
 */
package tv.zalvetra.console.sfx;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.zalvetra.console.util.R;

public class OuyaSFX {
    private static final String TAG = "OuyaSFX";
    private static OuyaSFX instance;
    private static Context context;
    protected HashMap<Effect, Sound> sounds;

    /**
     * The context is stored only on the first call; later calls return the same instance and leave
     * the stored context unchanged.
     */
    public static OuyaSFX getInstance(Context ctx) {
        if (instance == null) {
            context = ctx;
            instance = new OuyaSFX();
        }
        return instance;
    }

    /**
     * Builds one Sound per Effect in declaration order. Each Sound.from call reads the resource
     * name through the static context, which is why getInstance assigns context before calling
     * this constructor.
     */
    private OuyaSFX() {
        int numSounds = Effect.values().length;
        sounds = new HashMap<Effect, Sound>(numSounds);
        for (int i=0; i<numSounds; i++) {
            Effect effect = Effect.values()[i];
            Sound sound = Sound.from(effect);
            sounds.put(effect, sound);
        }
    }

   /**
    * After construction every Effect has an entry. Only IOException from the MediaPlayer path is
    * caught and logged; any other failure propagates to the caller.
    */
   public void playSoundEffect(Effect effect) {
      try {
         sounds.get(effect).play(effect);
      } catch (IOException e) {
         Log.e(TAG, "Error playing " + effect.getResName(), e);
      }
   }

    /**
     * Each constant binds one raw resource id, and the resource's entry name decides its playback
     * path in Sound.from.
     */
    public enum Effect {
        OUYAMENU_FOCUS(R.raw.ouyamenu_focus_stereo),
        OUYAMENU_CLICK(R.raw.ouyamenu_click_surround),
        OUYAMENU_IN(R.raw.ouyamenu_in_stereo),
        KEYBOARD_FOCUS(R.raw.keyboard_focus_stereo),
        KEYBOARD_CLICK(R.raw.keyboard_click_stereo),
        KEYBOARD_IN(R.raw.keyboard_in_surround),
        KEYBOARD_OUT(R.raw.keyboard_out_surround),
        TILE_FOCUS(R.raw.tile_focus_stereo),
        BUTTON_FOCUS(R.raw.button_focus_stereo),
        BUTTON_CLICK(R.raw.button_click_surround),
        PAIRING_SUCCESS(R.raw.pairing_success_surround),
        SCROLL_LTR(R.raw.tile_scroll_medium_lefttoright_stereo),
        SCROLL_RTL(R.raw.tile_scroll_medium_righttoleft_stereo),
        GAME_CLICK(R.raw.game_click_surround);

        private int resId;

        Effect(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Resolves the entry name from the id, so OUYAMENU_FOCUS yields "ouyamenu_focus_stereo".
         * It needs the static context, which is set by the first getInstance call.
         */
        public String getResName() {
            return context.getResources().getResourceEntryName(getResId());
        }
    }

    protected abstract static class Sound {

        public static Sound from(Effect effect) {
            Sound sound;
            // For example, KEYBOARD_CLICK ("keyboard_click_stereo") goes to the SoundPool, while
            // KEYBOARD_IN ("keyboard_in_surround") goes to a MediaPlayer.
            if (effect.getResName() != null && effect.getResName().contains("stereo")) {
                sound = new SoundPoolSound();
            } else {
                sound = new MediaPlayerSound();
            }
            // Loading happens once here, at construction time, before any play call.
            sound.load(effect);
            return sound;
        }

        protected abstract void load(Effect effect);

        public abstract void play(Effect effect) throws IOException;

    }

    private static class MediaPlayerSound extends Sound {
        /**
         * Six players are shared by every MediaPlayerSound because the list is static, so at most
         * six of these effects sound at once.
         */
        private static final int POOL_COUNT = 6;
        private static final ArrayList<Player> playerPool = new ArrayList<Player>(POOL_COUNT);

        static {
            for (int i=0; i<POOL_COUNT; i++) {
                Player p = new Player();
                playerPool.add(p);
            }
        }

        @Override
        protected void load(Effect effect) {
            // no pre-load required
        }

        @Override
        public void play(Effect effect) throws IOException {
            // Sorting by lastUsed in ascending order puts the least recently started player at
            // index 0. Unused players, still at 0, sort first.
            Collections.sort(playerPool, new OldestPlayerComparator());
            for (Player p : playerPool) {
                // An idle player or one already bound to this effect is preferred, which avoids
                // creating a new MediaPlayer. Failing both, the oldest player is taken over.
                if (p.effect == null || p.effect == effect) {
                    p.play(effect);
                    return;
                }
            }

            // OK, just play the oldest
            playerPool.get(0).play(effect);
        }

        private static class Player {
            Effect effect;
            MediaPlayer mp;
            /**
             * Starts at 0 so that a never-used player sorts ahead of any player that has been
             * used.
             */
            Long lastUsed = 0l;

            public void play(Effect effect) throws IOException {
                // Switching effects stops and releases the old MediaPlayer and creates one for the
                // new resource.
                if (this.effect != effect) {
                    this.effect = effect;
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        mp.release();
                    }
                    mp = MediaPlayer.create(context, effect.getResId());
                } else {
                    // A stopped MediaPlayer must be prepared again before start, so replaying the
                    // same effect restarts it from the beginning.
                    mp.stop();
                    mp.prepare();
                }
                // This timestamp drives the comparator's oldest-first order on the next play.
                lastUsed = System.currentTimeMillis();
                mp.start();
            }
        }

        private class OldestPlayerComparator implements Comparator<Player> {
            @Override
            public int compare(Player a, Player b) {
                return a.lastUsed.compareTo(b.lastUsed);
            }
        }
    }

    private static class SoundPoolSound extends Sound {

        /**
         * The maximum number of streams equals the number of effects, and playback uses the system
         * stream.
         */
        private static SoundPool pool = new SoundPool(Effect.values().length, AudioManager.STREAM_SYSTEM, 0);
        private static HashMap<Effect, Integer> soundIds = new HashMap<Effect, Integer>(Effect.values().length);

        @Override
        public void play(Effect effect) {
            Integer id = soundIds.get(effect);
            // Left and right volume are both 1.0, priority is 1, loop is 0 (play once) and the
            // rate is normal. The id is the one that load stored for this effect.
            pool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
        }

        @Override
        protected void load(Effect effect) {
            // The id returned by SoundPool.load is what play later passes to the pool.
            Integer id = pool.load(context, effect.getResId(), 1);
            soundIds.put(effect, id);
        }
    }

}
