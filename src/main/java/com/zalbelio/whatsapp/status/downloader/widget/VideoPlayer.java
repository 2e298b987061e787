/*
 * Wraps one MediaPlayer with two state fields: state, what the player is doing, and targetState,
 * what the caller last asked for. setDisplay or setDataSource creates the player. setDataSource
 * resets it and starts asynchronous preparation, and any start, pause or seekTo made before
 * preparation ends is recorded and applied in onPrepared. The first usable video size resizes the
 * display view to the video's aspect ratio. An error notifies the listener and releases the
 * player, and a later setDisplay or setDataSource creates a new one.
 */
package com.zalbelio.whatsapp.status.downloader.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

public class VideoPlayer {
    public enum PlaybackState {
        ERROR, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED
    }

    private MediaPlayer mediaPlayer;
    private String videoPath;
    private int seekPosition;
    /**
     * Never cleared, so the view is resized at most once for this VideoPlayer.
     */
    private boolean sizeAdjusted = false;
    private View videoView;
    private PlaybackListener listener;
    private PlaybackState state = PlaybackState.IDLE;
    /**
     * The requested outcome, kept apart from state so that a start or pause asked for during
     * preparation survives until onPrepared.
     */
    private PlaybackState targetState = PlaybackState.IDLE;
    private int videoWidth;
    private int videoHeight;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            state = PlaybackState.PREPARED;
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            // state is PREPARED at this point, so the seekTo, start and pause calls here pass
            // isPlayable. For example, setActive(true) during preparation left targetState as
            // PLAYING, so playback starts here.
            int position = seekPosition;
            if (position != 0) {
                seekTo(position);
            }

            if (targetState == PlaybackState.PLAYING) {
                start();
            } else if (targetState == PlaybackState.PAUSED) {
                pause();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        // Fits the view's height to its current width and the video's aspect ratio. For example, a
        // 1280×720 video in a view 1080 wide gives 1280 / 720 = 1.7778 and 1080 / 1.7778 = 607.5,
        // truncated to 607. A zero video size or a view not yet laid out returns before
        // sizeAdjusted is set, so a later size report can try again.
        private void adjustViewSize(final int width, final int height) {
            if (sizeAdjusted) {
                return;
            }

            if (width == 0 || height == 0) {
                return;
            }

            if (videoView == null || videoView.getWidth() == 0 || videoView.getHeight() == 0) {
                return;
            }

            sizeAdjusted = true;
            int viewWidth = videoView.getWidth();
            // The cast to FrameLayout.LayoutParams requires the view to sit directly in a
            // FrameLayout, otherwise it throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

            params.width = viewWidth;
            params.height = (int) (viewWidth / ((float) width / height));
            videoView.setLayoutParams(params);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The size is read from the player rather than from the arguments, and the listener
            // still gets the arguments.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            adjustViewSize(videoWidth, videoHeight);

            if (listener != null) {
                listener.onVideoSizeChanged(width, height);
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            state = PlaybackState.PLAYBACK_COMPLETED;
            targetState = PlaybackState.PLAYBACK_COMPLETED;

            if (listener != null) {
                listener.onPlaybackCompleted();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            state = PlaybackState.ERROR;
            targetState = PlaybackState.ERROR;

            if (listener != null) {
                listener.onPlaybackError(what, extra);
            }

            release();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The release before it leaves state IDLE and the player null.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    private void openVideo() {
        // reset returns an existing player to the idle state, the only state in which MediaPlayer
        // accepts setDataSource. It also clears targetState, so requests made before this call are
        // dropped.
        reset();
        createPlayer();

        try {
            mediaPlayer.setDataSource(videoPath);
            // prepareAsync returns at once, and onPrepared moves state on later.
            mediaPlayer.prepareAsync();
            state = PlaybackState.PREPARING;
        } catch (IOException | IllegalArgumentException ex) {
            state = PlaybackState.ERROR;
            targetState = PlaybackState.ERROR;
            if (listener != null) {
                listener.onPlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void createPlayer() {
        // Does nothing when a player already exists, so both setDisplay and openVideo can call it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setLooping(false);
            mediaPlayer.setScreenOnWhilePlaying(true);
        }
    }

    /**
     * Unlike isPlayable, this counts PREPARING, so isCurrentSource treats a file still being
     * prepared as already open.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null &&
                state != PlaybackState.ERROR &&
                state != PlaybackState.IDLE;
    }

    public void start() {
        if (isPlayable()) {
            mediaPlayer.start();
            state = PlaybackState.PLAYING;
        }
        // Recorded even when nothing starts, so that onPrepared can start playback later.
        targetState = PlaybackState.PLAYING;
    }

    public void seekTo(int msec) {
        if (isPlayable()) {
            mediaPlayer.seekTo(msec);
            // For example, seekTo(5000) while preparing stores 5000 for onPrepared, while on a
            // prepared player it seeks now and stores 0.
            msec = 0;
        }

        // keeps the position for a seek once the player is prepared
        seekPosition = msec;
    }

    public void setDisplay(SurfaceHolder surfaceHolder, View view) {
        // Creating the player here lets the display attach before any data source is set.
        createPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        videoView = view;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String newSource) {

        // The same path on a player that is prepared or preparing is not reopened. Any other path,
        // or a player in IDLE or ERROR, reopens.
        if (isCurrentSource(newSource)) {
            return;
        }

        videoPath = newSource;
        openVideo();
    }

    public void pause() {
        if (isPlayable()) {
            // Only a player that is actually playing is paused. Otherwise only targetState becomes
            // PAUSED, which stops onPrepared from starting playback.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                state = PlaybackState.PAUSED;
            }
        }
        targetState = PlaybackState.PAUSED;
    }

    public boolean isCurrentSource(String source) {
        return isInPlaybackState()
                && source != null
                && source.equals(videoPath);
    }

    public PlaybackState getState() {
        return state;
    }

    public void clearDisplay() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
        videoView = null;
    }

    public void reset() {
        // Without a player nothing changes, including the state fields.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            videoWidth = 0;
            videoHeight = 0;
            state = PlaybackState.IDLE;
            targetState = PlaybackState.IDLE;
            seekPosition = 0;
        }
    }

    public void release() {
        // The display is cleared first, then reset and release free the native player.
        clearDisplay();
        if (mediaPlayer != null) {
            reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = PlaybackState.IDLE;
            targetState = PlaybackState.IDLE;
        }
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED, the states in which start, pause
     * and seekTo are passed on to MediaPlayer.
     */
    public boolean isPlayable() {
        return mediaPlayer != null &&
                state != PlaybackState.ERROR &&
                state != PlaybackState.IDLE &&
                state != PlaybackState.PREPARING;
    }

    public interface PlaybackListener {

        void onVideoSizeChanged(int width, int height);

        void onPlaybackCompleted();

        void onPlaybackError(int what, int extra);
    }
}
