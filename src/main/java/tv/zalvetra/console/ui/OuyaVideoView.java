package tv.zalvetra.console.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * VideoView that stays the player's own prepared and error listener, forwards to listeners set by
 * callers, and adds volume fading.
 */
public class OuyaVideoView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private static final String TAG = OuyaVideoView.class.getSimpleName();

	private static final long VOLUME_UPDATE_MILLIS = 25;
	private static final float MILLIS_FOR_FULL_CHANGE = 500;
	/**
	 * Largest volume step per tick: 25 / 500 = 0.05. A full 0-to-1 fade takes 20 ticks, about 500
	 * ms.
	 */
	private static final float MIN_VOLUME_CHANGE = VOLUME_UPDATE_MILLIS / MILLIS_FOR_FULL_CHANGE;

	private float mDesiredVolume = 1;
	private Timer mVolumeFadeTimer;
	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private int mCurrentPosition;


	public OuyaVideoView(Context context)
    {
        this(context, null, 0);
    }

    public OuyaVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OuyaVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);		
		setFocusable(false);
		setFocusableInTouchMode(false);
		// Registered through super, because the overrides below only store the caller's listener.
		super.setOnPreparedListener(this);
		super.setOnErrorListener(this);

		// Swallow all generic motion events that we see here
		setOnGenericMotionListener(new View.OnGenericMotionListener()
		{
			@Override
			public boolean onGenericMotion(View v, MotionEvent event)
			{
				return true;
			}
		});
	}

	/**
	 * Sets the volume for this player.
     * @param volume The float level of volume ranging from 0-1.
	 */
	public void setVolume(float volume)
	{
		setVolumeInternal(volume, true /* shouldCancelFade */);
	}

	public float getVolume()
	{
		return mDesiredVolume;
	}

    /**
     * Fade the volume to a desired volume.
     * @param desiredVolume The desired volume, ranging from 0-1.
     */
	public void fadeVolume(final float desiredVolume)
	{
		cancelFadeVolume();

		// The task keeps its own timer: mVolumeFadeTimer may be cleared or replaced meanwhile.
		final Timer fadeTimer = new Timer();
		mVolumeFadeTimer = fadeTimer;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread. Each tick moves at most MIN_VOLUME_CHANGE toward the
				// target, e.g. 1.0 to 0.3 goes 0.95, 0.90, and so on.
				float change = desiredVolume - mDesiredVolume;
				float newVolume = mDesiredVolume + Math.copySign(Math.min(Math.abs(change), MIN_VOLUME_CHANGE), change);
				setVolumeInternal(newVolume, false /* !shouldCancelFade */);
				// When the remaining gap was under one step, this tick landed on the target, so
				// the timer stops.
				if (Math.abs(change) < MIN_VOLUME_CHANGE)
				{
					fadeTimer.cancel();
					fadeTimer.purge();
				}
			}
		};

		fadeTimer.schedule(timerTask, 0, VOLUME_UPDATE_MILLIS);
	}

	/**
	 * mDesiredVolume is stored even when nothing plays, so start and onPrepared can apply it
	 * later.
	 */
	private void setVolumeInternal(float volume, boolean shouldCancelFade)
	{
		if (shouldCancelFade)
		{
			cancelFadeVolume();
		}

		mDesiredVolume = volume;
		// A player in the wrong state may throw IllegalStateException. It is ignored, and the
		// stored volume is applied on the next start.
		if (mMediaPlayer != null && isPlaying())
		{
			try
			{
				mMediaPlayer.setVolume(volume, volume);
			}
			catch(IllegalStateException e)
			{

			}
		}
	}

	private void cancelFadeVolume()
	{
		if (mVolumeFadeTimer != null)
		{
			mVolumeFadeTimer.cancel();
			mVolumeFadeTimer.purge();
			mVolumeFadeTimer = null;
		}
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		// Deliberately do not call super - this view stays registered as the VideoView's listener
		mOnPreparedListener = onPreparedListener;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		// Deliberately do not call super - this view stays registered as the VideoView's listener
		mOnErrorListener = onErrorListener;
	}

	@Override
	public void start() {
		super.start();
		setVolume(mDesiredVolume);
	}

	@Override
	public void pause() {
		// The position is saved before pausing, because getCurrentPosition returns the saved value
		// whenever not playing.
		if (isPlaying()) {
			mCurrentPosition = super.getCurrentPosition();
		}
		super.pause();
	}

	@Override
	public void suspend() {
		if (isPlaying()) {
			mCurrentPosition = super.getCurrentPosition();
		}
		super.suspend();
	}

	@Override
	public int getCurrentPosition() {
		return isPlaying() ? super.getCurrentPosition() : mCurrentPosition;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayer = mp;
		setVolume(mDesiredVolume);
		// Playback always loops.
		mMediaPlayer.setLooping(true);
		// Replaces the player's error listener. Later player errors are logged and handled as
		// before preparing, forwarded to the caller's listener.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "MP Error occurred: what: " + what + " extra: " + extra);
				return OuyaVideoView.this.onError(mp, what, extra);
			}
		});

		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Error!  what: " + what + " extra: " + extra);
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(mp, what, extra);
		}
		// Always reports the error handled, whatever the forwarded listener returns.
		return true;
	}
}
