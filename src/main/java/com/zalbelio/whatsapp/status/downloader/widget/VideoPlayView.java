/*
 * A full-screen video page built from an inflated layout holding a surface, a control container
 * and a play button. onFinishInflate wires up the controls and a VideoPlayer. The file opens when
 * the surface is created, and setActive, called by the pager, starts or pauses playback. Tapping
 * the view fades the controls in or out over 200 ms, and each show schedules a hide 3 seconds
 * later. The play button toggles playback, completion or error resets its icon, and the pager
 * adapter calls release from destroyItem to free the player.
 */
package com.zalbelio.whatsapp.status.downloader.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.zalbelio.whatsapp.status.downloader.R;

public class VideoPlayView extends FrameLayout {

    /**
     * An optional extra handler run after the built-in tap handling. It is set through
     * setClickListener, because setOnClickListener would replace the show/hide toggle.
     */
    private View.OnClickListener clickListener;
    private String filePath;
    private VideoPlayer player;
    private SurfaceView surfaceView;
    private View controlContainer;
    private ImageView playButton;

    /**
     * Remembered so that a surface created after the page became current can still start playback
     * in preparePlayback.
     */
    private boolean active = false;
    private boolean controlsVisible = false;
    /**
     * True while a fade runs. Show and hide calls made during a fade are ignored, so a second tap
     * within 200 ms leaves the controls as they are.
     */
    private boolean animating = false;

    /**
     * Completion and error both put the play icon back, so the next press of the button calls
     * start.
     */
    private VideoPlayer.PlaybackListener playerListener = new VideoPlayer.PlaybackListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onPlaybackCompleted() {
            playButton.setImageResource(R.drawable.ic_play_big);
        }

        @Override
        public void onPlaybackError(int what, int extra) {
            playButton.setImageResource(R.drawable.ic_play_big);
        }
    };

    private View.OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.play: {
                    // Any state other than PLAYING counts as stopped. In PREPARING, start only
                    // records the target, and after completion the video plays again from the
                    // beginning.
                    if (player.getState() == VideoPlayer.PlaybackState.PLAYING) {
                        player.pause();
                        playButton.setImageResource(R.drawable.ic_play_big);

                    } else {
                        player.start();
                        playButton.setImageResource(R.drawable.ic_pause_big);
                    }
                }
                break;

            }
        }
    };


    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindControls() {
        // Needs the inflated children, so it runs from onFinishInflate.
        controlContainer = findViewById(R.id.control_container);
        playButton = findViewById(R.id.play);

        // The controls start fully transparent to match controlsVisible being false.
        ViewHelper.setAlpha(controlContainer, 0.0f);
        playButton.setOnClickListener(playClickListener);
    }

    private void setupPlayer() {
        player = new VideoPlayer();
        player.setListener(playerListener);
        surfaceView = findViewById(R.id.stub_video_view);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                // Without a surface there is nothing to draw on, so nothing is opened yet.
                if (surfaceHolder.getSurface() == null) {
                    return;
                }

                // The source opens only here, when the surface is created, and plays if the page
                // is on screen. setFilePath must run before that, because setting the path later
                // does not open it.
                player.setDisplay(surfaceHolder, surfaceView);
                preparePlayback();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsVisible) {
                    hideControls();
                } else {
                    showControls();

                    // Removing any pending hide first restarts the 3-second countdown on every
                    // show. A hide that fires after a manual hide returns early, because the
                    // controls are already hidden.
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();
                        }
                    }, 3000);
                }

                if (clickListener != null) {
                    clickListener.onClick(v);
                }

            }
        });
    }

    private void preparePlayback() {

        // With no path, nothing opens and the page stays blank.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        player.setDataSource(filePath);
        // Only the page on screen starts; the pager starts the others through setActive once
        // they are shown.
        if (active) {
            setActive(true);
        }
    }

    /**
     * The pager calls this with true for the page it shows and with false for the page it leaves,
     * so that only the page on screen plays.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            player.pause();
            playButton.setImageResource(R.drawable.ic_play_big);
        } else if (player.getState() != VideoPlayer.PlaybackState.ERROR) {
            // A source that failed to open is not started. If the player is still preparing, this
            // only records PLAYING as the target, and onPrepared starts it.
            player.start();
            playButton.setImageResource(R.drawable.ic_pause_big);
        }
    }

    /**
     * Afterwards the player holds no MediaPlayer until a new display or data source creates one.
     */
    public void release() {
        player.release();
    }

    /**
     * new Handler() binds to the looper of the thread that builds the view, which is the main
     * thread during inflation, so the delayed hide runs there.
     */
    private Handler hideHandler = new Handler();

    public void showControls() {
        if (animating) {
            return;
        }

        if (controlsVisible) {
            return;
        }

        animating = true;


        // controlsVisible flips only in onAnimationEnd, so during the fade the controls still
        // count as hidden.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                ViewHelper.setAlpha(controlContainer, value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                controlsVisible = true;
            }
        });
        animator.start();
    }

    public void hideControls() {
        if (animating) {
            return;
        }

        if (!controlsVisible) {
            return;
        }

        animating = true;

        // The fade runs from 1 to 0 over 200 ms, and controlsVisible turns false only when it
        // ends.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                ViewHelper.setAlpha(controlContainer, value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                controlsVisible = false;
            }
        });
        animator.start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bindControls runs before setupPlayer, so playButton is set before any player or click
        // callback can use it.
        bindControls();
        setupPlayer();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only stores the path. A null or empty path makes preparePlayback do nothing.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;

    }
}
