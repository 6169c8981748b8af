/*
 * Plays one video from a URI on this SurfaceView through a single MediaPlayer, and sizes the view
 * to a 16:9 box fitted to the screen sizes reported for each orientation. setVideoURI prepares the
 * player asynchronously. onPrepared then records the video's aspect, notifies the prepared
 * listener and starts a 100 ms timer; once playback passes 200 ms, the timer posts to
 * messageHandler so the start listener runs on the handler's thread. Sizing also goes through
 * messageHandler: setParentViewSize, setCurrentOrientation and onPrepared post a message that runs
 * changeDimension. After release or reset, start only acts again once a new setVideoURI has led to
 * onPrepared.
 */
package com.aldarex.perpl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aldarex.perpl.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PerplAdPlayer extends SurfaceView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * Message codes that messageHandler switches on; the two must stay distinct.
	 */
	private static final int videoStartMessage = 10000;
	private static final int dimensionMessage = 104;

	private SurfaceHolder surfaceHolder = null;

	/**
	 * Stays -1 until onPrepared reads the real size.
	 */
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int measureWidth;
	private int measureHeight;
	private Context context;
	
	private boolean portraitSet = false;
	private boolean landscapeSet = false;

	/**
	 * Guards startTimer, so a second call while the timer runs schedules nothing new.
	 */
	private boolean timerRunning = false;
	private int unusedCount = 0;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	private OnPreparedListener preparedListener;
	private OnPlayFinishListener playFinishListener;
	private OnVideoErrorListener videoErrorListener;
	public OnVideoStartListener videoStartListener;

	private Timer progressTimer;
	private TimerTask progressTask;

	public MediaPlayer mediaPlayer;

	private String videoUri;
	private int bufferPercent;

	/**
	 * Codes used in this class: 0 new, 1 preparing, 2 prepared, 3 started, 4 paused, -1 failed or
	 * released. isValidState accepts only 2, 3 and 4.
	 */
	private int playerState = 0;
	private int unusedPosition = 0;
	private int seekTarget = -1;

	public float mVolume = -1;

	public PerplAdPlayer(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public PerplAdPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public PerplAdPlayer(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		// The size is reset to unknown on every construction path, before any player exists.
		videoWidth = -1;
		videoHeight = -1;
		if (surfaceHolder == null) {
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.lockCanvas();
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		playerState = 0;
		// A task exists from construction, so start can call progressTask.run even before the
		// timer was ever scheduled.
		createProgressTask();
	}

	/**
	 * Cancels any earlier timer and its task, and makes a new task: a cancelled TimerTask cannot
	 * be scheduled again.
	 */
	private void createProgressTask() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			if (progressTask != null) {
				progressTask.cancel();
				progressTask = null;
			}
		}
		if (progressTask == null) {
			progressTask = new TimerTask() {
				@Override
				public final void run() {
					// With a threshold of 0 and the 200 ms offset in getCurrentPosition, this
					// fires once the raw position passes 200 ms. The -1 returned on failure never
					// passes, so the timer keeps polling.
					if (getCurrentPosition() > getSeekThreshold()) {
						messageHandler.sendEmptyMessage(
								videoStartMessage);
						// Stopping here makes the start message go out at most once per timer run.
						stopTimer();
					}
				}
			};
		}
	}

	private void startTimer() {
		if (!timerRunning) {
			createProgressTask();
			if (progressTask != null) {
				timerRunning = true;
				progressTimer = new Timer();
				// Polls every 100 ms on the Timer's own thread, which is why the result is sent
				// through messageHandler.
				progressTimer.schedule(progressTask, 0, 100);
			}
		}
	}

	private void stopTimer() {
		if (timerRunning) {
			timerRunning = false;
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer.purge();
			}
			if (progressTask != null) {
				progressTask.cancel();
			}
		}
	}

	public void setVideoURI(String uri) {
		this.videoUri = uri;
		// surfaceHolder is set in initView, so in practice only a null URI skips preparation;
		// invalidate still runs either way.
		if (videoUri != null && surfaceHolder != null) {
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				// reset returns an existing player to idle, because setDataSource is accepted only
				// in that state.
				mediaPlayer.reset();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				seekTarget = -1;

				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);

				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				bufferPercent = 0;

				mediaPlayer.setDataSource(videoUri);

				try {
					mediaPlayer.setDisplay(surfaceHolder);
				} catch (Exception ex) {
					mediaPlayer.setDisplay(null);
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mediaPlayer.setScreenOnWhilePlaying(true);

				mediaPlayer.prepareAsync();

				// State 1 keeps start a no-op until onPrepared sets 2.
				playerState = 1;

			} catch (Exception e) {
				// A failure in any step above, such as a bad URI in setDataSource, lands here and
				// is reported with code -1.
				playerState = -1;
				if (videoErrorListener != null) {
					videoErrorListener.onVideoError(mediaPlayer, -1);
				}
			}
		}
		invalidate();

	}

	/**
	 * Repeats setVideoURI's preparation for the stored videoUri; when videoUri is null, the player
	 * and state are left untouched.
	 */
	private void prepareMediaPlayer() {

		try {
			if (videoUri != null) {
				if (surfaceHolder != null) {

					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
					mediaPlayer.reset();
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnVideoSizeChangedListener(this);
					seekTarget = -1;

					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);

					mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
					bufferPercent = 0;

					mediaPlayer.setDataSource(videoUri);

					try {
						mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception ex) {
						mediaPlayer.setDisplay(null);
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					mediaPlayer.setScreenOnWhilePlaying(true);

					mediaPlayer.prepareAsync();

					playerState = 1;
				}
			}
		} catch (Exception e) {
			playerState = -1;
			if (videoErrorListener != null) {
				videoErrorListener.onVideoError(mediaPlayer, -1);
			}
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			// Attaches the new surface to the existing player, or to a fresh one when none exists;
			// playerState is not changed here.
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			if (videoErrorListener != null) {
				videoErrorListener.onVideoError(mediaPlayer, -1);
			}
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

	private boolean isValidState() {
		return (mediaPlayer != null && playerState != -1 && playerState != 0 && playerState != 1);
	}

	public int getCurrentState() {
		return playerState;
	}

	public int getCurrentPosition() {
		try {
			// Reports 200 ms less than the player and clamps at 0; a null or released player
			// throws, which is caught and turned into -1.
			int currentPosition = mediaPlayer.getCurrentPosition() - 200;
			if (currentPosition < 0) {
				currentPosition = 0;
			}
			return currentPosition;
		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isPlay() {
		try {
			if (mediaPlayer == null) {
				return false;
			}
			if (!mediaPlayer.isPlaying()) {
				return false;
			}
		} catch (IllegalStateException ex) {
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setVolume(float volume) {
		// The value is kept in mVolume even with no player; it is applied to both channels only if
		// a player exists at call time.
		mVolume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	public boolean canPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			return true;
		}
		return false;
	}

	public boolean canSeekBackward() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	public void pause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				// The state changes only if the player was actually playing.
				playerState = 4;
			}
		}
	}

	public void seekTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}

	}

	public void start() {
		if (isValidState()) {
			mediaPlayer.start();
			playerState = 3;
			// Runs one check at once on the calling thread, so a position already past 200 ms
			// sends the start message without waiting for the timer.
			progressTask.run();
		}
	}

	public void stop() {
		stopTimer();
		if(mediaPlayer != null) mediaPlayer.stop();
	}

	public void release() {
		stopTimer();
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field, the state and prepared makes isValidState false, so start does
			// nothing until a new player is prepared.
			mediaPlayer = null;
			playerState = -1;
			prepared = false;
		}
	}

	/**
	 * Like release(), the player is released, the field is cleared and state set to -1, so
	 * setVideoURI builds a new player.
	 */
	public void reset() {
		stopTimer();
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					mediaPlayer.stop();
				}
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					mediaPlayer.release();
				}
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
			playerState = -1;
			prepared = false;
		}
	}

	private boolean prepared = false;

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared gates adjustVideoSize in setParentViewSize, so fitted sizes are only computed
		// once the video's aspect is known.
		prepared = true;
		playerState = 2;
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		if (videoWidth > 0 && videoHeight > 0) {
			// For example, 1920x1080 has a gcd of 120, which gives an aspect of 16:9.
			updateAspectRatio(videoWidth, videoHeight);
			messageHandler.sendEmptyMessage(dimensionMessage);
			if (preparedListener != null) {
				if (mediaPlayer != null) {
					preparedListener.onPrepared(mediaPlayer);
				}
			}
			startTimer();
		} else {
			// A video that reports no size is treated as an error and reported with code 1.
			playerState = -1;
			if (videoErrorListener != null) {
				if (mediaPlayer != null) {
					videoErrorListener.onVideoError(mediaPlayer, 1);
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playFinishListener != null) {
			playFinishListener.onPlayFinished(mediaPlayer);
		}
		stopTimer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// This what/extra pair is ignored without notifying the listener.
		if (what == -38 && extra == 0) {
			return false;
		}
		if (videoErrorListener != null) {
			if (mediaPlayer != null) {
				// For extra -1005 the listener receives extra; for all other errors it receives
				// what.
				if (extra == -1005) {
					videoErrorListener.onVideoError(mediaPlayer, extra);
				} else {
					videoErrorListener.onVideoError(mediaPlayer, what);
				}
			}
		}
		// Returning false means MediaPlayer then calls onCompletion, so playFinishListener also
		// fires after an error.
		return false;
	}

	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
		}
	};

	/**
	 * ORIENTATION_PORTRAIT = 1; ORIENTATION_LANDSCAPE = 2;
	 */
	int portraitWidth = -1, portraitHeight = -1;
	int landscapeWidth = -1, landscapeHeight = -1;
	
	int aspectWidth = -1;
	int aspectHeight = -1;
	
	public void setParentViewSize(int orientation, int screenWidth, int screenHeight) {
		if ((screenWidth > 0 && screenHeight > 0)) {
			switch (orientation) {
			// screen is portrait
			case Configuration.ORIENTATION_PORTRAIT:
				// initialize dimension of portrait
				if (!portraitSet) {
					portraitSet = true;
					portraitWidth = screenWidth;
					// Only the first call with positive sizes fixes the box, whose height is
					// derived from the width: a width of 1080 gives 1080*9/16 = 607. Later calls
					// keep these values.
					portraitHeight = screenWidth * 9 / 16;					
				}

				if (portraitSet) {
					if(prepared) adjustVideoSize(orientation);
					messageHandler.sendEmptyMessage(dimensionMessage);
				}
				break;

			// screen is landscape
			case Configuration.ORIENTATION_LANDSCAPE:
				// Landscape values are taken only when the width exceeds the height. A reading
				// that is still portrait-shaped is ignored, and no message is posted until a
				// landscape size has been stored.
				if ((screenWidth > screenHeight)) {
					// initialize dimension of landscape
					if (!landscapeSet) {
						landscapeSet = true;
						landscapeWidth = screenWidth;
						landscapeHeight = screenWidth * 9 / 16;
					}
				}

				if (landscapeSet) {
					if(prepared) adjustVideoSize(orientation);
					messageHandler.sendEmptyMessage(dimensionMessage);
				}
				break;
			}

		}
	}
	
	public void setCurrentOrientation(int current) {
		switch(current) {
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_LANDSCAPE:
			// A message is posted only on an actual change; any other value falls back to portrait
			// without posting.
			if (this.orientation != current) {
				messageHandler.sendEmptyMessage(dimensionMessage);
			}
			this.orientation = current;
			break;
			default:
				this.orientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	private void updateAspectRatio(int width, int height) {
		int gcd = CommonUtils.getGreatestCommonMeasure(
				width, height);
		aspectWidth = width / gcd;
		aspectHeight = height / gcd;
		// Falls back to 16:9 when the division yields no positive ratio.
		if (aspectWidth <= 0 || aspectHeight <= 0) {
			aspectWidth = 16;
			aspectHeight = 9;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the sizes from the MeasureSpecs, without their mode bits.
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	
	public void changeDimension() {
		CommonUtils.ScreenSize videoSize = getVideoSize();
		int width = videoSize.getWidth();
		// The height is always rederived as width*9/16. When getVideoSize returns -1 for an
		// orientation not yet set, -9/16 is 0 in integer math, so the measured size from onMeasure
		// is used instead.
		int height = width * 9 / 16;
		if(width <= 0 || height <= 0) {
			width = measureWidth;
			height = measureHeight;
		}
		setMeasuredDimension(width, height);
		if (surfaceHolder != null) {
			// Sets the buffer size of the surface to the same box as the view.
			surfaceHolder.setFixedSize(width, height);
		}
		refreshDrawableState();
	}

	int portraitVideoWidth = 0, portraitVideoHeight = 0;
	int landscapeVideoWidth = 0, landscapeVideoHeight = 0;
	public static final int ADJUSTED_VIDEO_SIZE = 1000;

	public CommonUtils.ScreenSize getVideoSize() {
		int finalWidth = -1;
		int finalHeight = -1;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscapeSet) {
				// Before adjustVideoSize has stored a size for this orientation, a 16:9 fit is
				// computed on each call. If the orientation was never set, -1 x -1 is returned.
				if (landscapeVideoWidth <= 0 || landscapeVideoHeight <= 0) {
					CommonUtils.ScreenSize videoSize = computeFittedSize(
							landscapeWidth, landscapeHeight, 16, 9);
					finalWidth = videoSize.getWidth();
					finalHeight = videoSize.getHeight();
				} else {
					finalWidth = landscapeVideoWidth;
					finalHeight = landscapeVideoHeight;
				}
			}
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (portraitSet) {
				if (portraitVideoWidth <= 0 || portraitVideoHeight <= 0) {
					CommonUtils.ScreenSize videoSize = computeFittedSize(
							portraitWidth, portraitHeight, 16, 9);
					finalWidth = videoSize.getWidth();
					finalHeight = videoSize.getHeight();
				} else {
					finalWidth = portraitVideoWidth;
					finalHeight = portraitVideoHeight;
				}
			}
		}
		return new CommonUtils.ScreenSize(finalWidth, finalHeight);
	}

	private void adjustVideoSize(int orientation) {
		if (aspectWidth <= 0 || aspectHeight <= 0) {
			aspectWidth = 16;
			aspectHeight = 9;
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Computed once per orientation: later calls keep the first result. The stored height
			// is width*9/16 whatever the video's aspect, so a 4:3 fit of 808 wide is stored as
			// 808x454.
			if ((landscapeVideoWidth <= 0 && landscapeVideoHeight <= 0)
					&& (landscapeWidth > 0 && landscapeHeight > 0)) {				
				CommonUtils.ScreenSize videoSize = computeFittedSize(
						landscapeWidth, landscapeHeight, aspectWidth, aspectHeight);
				landscapeVideoWidth = videoSize.getWidth();
				landscapeVideoHeight = videoSize.getWidth() * 9 / 16;
				if (sizeAdjustListener != null) {
					sizeAdjustListener.onSizeAdjusted(ADJUSTED_VIDEO_SIZE);
				}
			}
		} else {
			if ((portraitVideoWidth <= 0 && portraitVideoHeight <= 0)
					&& (portraitWidth > 0 && portraitHeight > 0)) {
				CommonUtils.ScreenSize videoSize = computeFittedSize(
						portraitWidth, portraitHeight, aspectWidth, aspectHeight);
				portraitVideoWidth = videoSize.getWidth();
				portraitVideoHeight = videoSize.getWidth() * 9 / 16;
				if (sizeAdjustListener != null) {
					sizeAdjustListener.onSizeAdjusted(ADJUSTED_VIDEO_SIZE);
				}
			}
		}
	}

	/**
	 * computes the biggest possible rectangle that will fit in screen and still
	 * have the video untouched
	 * 
	 * @param screenWidth
	 * @param screenHeight
	 * @param videoWidth
	 * @param videoHeight
	 * @return
	 */
	private static CommonUtils.ScreenSize computeFittedSize(int screenWidth,
			int screenHeight, int videoWidth, int videoHeight) {
		if(videoWidth == -1 || videoHeight == -1) {
			videoWidth = 16;
			videoHeight = 9;
		}
		int width = screenWidth;
		// Integer division truncates before multiplying: a 1080-wide box at 16:9 gives 67*9 = 603,
		// slightly under 1080*9/16. Because width equals screenWidth, only the height test can
		// fail. A 4:3 video in 1080x607 gives 810 > 607, so the result becomes (607/3)*4 = 808 by
		// 607.
		int height = (width / videoWidth) * videoHeight;
		if (width > screenWidth || height > screenHeight) {
			height = screenHeight;
			width = (height / videoHeight) * videoWidth;
		}
		return new CommonUtils.ScreenSize(width, height);
	}	

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case videoStartMessage:
				if (videoStartListener != null) {
					videoStartListener.onVideoStarted();
				}
				break;
			case dimensionMessage:
				changeDimension();
				break;
			default:
			}
		}
	};

	// playback position the progress timer must pass before the start listener is notified
	private static int getSeekThreshold() {
		return 0;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	public void setOnPlayFinishListener(OnPlayFinishListener listener) {
		this.playFinishListener = listener;
	}

	public void setOnVideoErrorListener(OnVideoErrorListener listener) {
		this.videoErrorListener = listener;
	}

	public void setOnVideoStartListener(OnVideoStartListener listener) {
		videoStartListener = listener;
	}

	private OnSizeAdjustListener sizeAdjustListener;

	public void setOnSizeAdjustListener(OnSizeAdjustListener listener) {
		sizeAdjustListener = listener;
	}

	public interface OnSizeAdjustListener {
		public void onSizeAdjusted(int status);
	}

	public interface OnVideoErrorListener {
		public void onVideoError(MediaPlayer mediaPlayer, int errorcode);
	}

	public interface OnPreparedListener {
		public void onPrepared(MediaPlayer mediaPlayer);
	}

	public interface OnPlayFinishListener {
		public void onPlayFinished(MediaPlayer mediaPlayer);
	}

	public interface OnVideoStartListener {
		public void onVideoStarted();
	}
}
