/*
 * Drives the full-screen viewer under Robolectric. Each test writes files through Host, launches
 * the main screen, taps a grid item, and builds the viewer from the intent that tap produced. It
 * then presses the viewer's buttons and checks files on disk, started intents and media player
 * states. The video test creates each page's surface itself and records media players as they are
 * created, so creation order decides which recorded player belongs to which page. Storage is
 * emptied by Host before each test, and files are written before launch so the lists pick them up.
 */
package com.zalbelio.whatsapp.status.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.zalbelio.whatsapp.status.downloader.activity.StatusFullScreenActivity;
import com.zalbelio.whatsapp.status.downloader.activity.StatusesActivity;
import com.zalbelio.whatsapp.status.downloader.widget.VideoPlayView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class FullScreenTest extends Host {

    /** Taps the item in the tab's grid and starts the viewer that the tap asked for. */
    private static StatusFullScreenActivity open(StatusesActivity activity, int tab, int position) {
        // Clicking the content view only records the activity the app wants to start;
        // getNextStartedActivity takes that intent off the shadow's queue, so each call consumes
        // one.
        item(activity, tab, position, R.id.image_content).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup() runs create, start, post-create and resume, so the pager and its first pages
        // exist by the time the tests read them.
        return Robolectric.buildActivity(StatusFullScreenActivity.class, intent).setup().get();
    }

    /**
     * Clicks a send or share button and unwraps the chooser. The app's own intent is the chooser's
     * EXTRA_INTENT, and the assertion fails the test if the click started anything other than a
     * chooser.
     */
    private static Intent sent(StatusFullScreenActivity viewer, int button) {
        viewer.findViewById(button).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewerOverStatusesDownloadsSwipesSendsSharesAndCloses() throws Exception {
        // a.jpg is one minute old and b.jpg two, so with newest first a.jpg is position 0 and
        // b.jpg is position 1, the one opened here.
        write(statusDir(), "a.jpg", MINUTE);
        File status = write(statusDir(), "b.jpg", 2 * MINUTE);
        StatusFullScreenActivity viewer = open(launch(true), 0, 1);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.full_screen_pager)).getCurrentItem());
        // Opened from tab 0, the viewer hides delete; the downloads test below checks the reverse,
        // with download hidden.
        assertEquals(ImageView.GONE, viewer.findViewById(R.id.text_delete).getVisibility());

        viewer.findViewById(R.id.text_download).performClick();
        // The confirmation appears later, so waitFor idles the looper until the text shows, and
        // only then are the copied bytes compared with the original.
        waitFor(() -> showsText(viewer.getWindow().getDecorView(), "Downloaded to Gallery"));
        assertArrayEquals(Files.readAllBytes(status.toPath()),
                Files.readAllBytes(new File(downloadedDir(), "b.jpg").toPath()));

        ((ViewPager) viewer.findViewById(R.id.full_screen_pager)).setCurrentItem(0, false);
        // After jumping to page 0 without animation, send targets a.jpg and is limited to the
        // WhatsApp package, while share leaves the package null so any app may take it.
        Intent send = sent(viewer, R.id.text_send);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("a.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertNull(sent(viewer, R.id.text_share).getPackage());

        // The up arrow is delivered as the android.R.id.home menu item and must finish the viewer.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerOverDownloadsDeletesTheFileAndCloses() throws Exception {
        // Only a downloaded file exists, so position 0 of tab 1 is that file and the status tab
        // stays empty.
        File downloaded = write(downloadedDir(), "a.jpg", MINUTE);
        StatusesActivity activity = launch(true);
        StatusFullScreenActivity viewer = open(activity, 1, 0);
        assertEquals(ImageView.GONE, viewer.findViewById(R.id.text_download).getVisibility());

        viewer.findViewById(R.id.text_delete).performClick();
        // The file is already gone when the click returns, and the viewer is finishing.
        assertFalse(downloaded.exists());
        assertTrue(viewer.isFinishing());
        // The main screen's Downloaded grid turns GONE only after its list reloads empty, which
        // happens later, hence the polling.
        waitFor(() -> grid(activity, 1).getVisibility() == ImageView.GONE);
    }

    /** The host's part: creates the page's surface. */
    private static void createSurface(VideoPlayView page) {
        // Each callback the page registered on its SurfaceView is told the surface was created,
        // with a holder whose getSurface returns a new Surface, as the system would do on a
        // device.
        SurfaceView surfaceView = page.findViewById(R.id.stub_video_view);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void videoPagePlaysPausesCompletesShowsControlsAndReleases() throws Exception {
        // Ages make the order v.mp4, w.mp4, c.jpg, so pager pages 0 and 1 are videos and page 2 is
        // the image.
        File video = write(statusDir(), "v.mp4", MINUTE);
        File next = write(statusDir(), "w.mp4", 2 * MINUTE);
        write(statusDir(), "c.jpg", 3 * MINUTE);
        for (File file : new File[] {video, next}) {
            // Registers each video path with a 1000 ms duration and no preparation delay, so
            // players prepare at once and complete after the clock moves 1000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Players are recorded in creation order: index 0 is the first page's and index 1 the
        // neighbour's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ViewPager pager = open(launch(true), 0, 0).findViewById(R.id.full_screen_pager);
        // The pager builds the page shown first, then its neighbour, and both get their surfaces.
        VideoPlayView page = (VideoPlayView) pager.getChildAt(0);
        createSurface(page);
        createSurface((VideoPlayView) pager.getChildAt(1));
        // Runs the tasks already due so the prepared players react before their states are read.
        idle(0);
        ShadowMediaPlayer player = players.get(0);
        ShadowMediaPlayer neighbour = players.get(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, neighbour.getState());

        // Only the page on screen plays.
        pager.setCurrentItem(1, false);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, neighbour.getState());
        // Swiping back pauses the neighbour and restarts the first player, which the play-button
        // checks below rely on.
        pager.setCurrentItem(0, false);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, neighbour.getState());

        ImageView play = page.findViewById(R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The play button's drawable follows the state: the pause icon while playing, the play
        // icon while paused or finished.
        assertEquals(R.drawable.ic_pause_big, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_play_big, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        // Resuming and advancing 1000 ms, the registered duration, reaches completion, which also
        // brings back the play icon.
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(R.drawable.ic_play_big, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Tapping the page fades the controls in within 300 ms, and they fade out again once 3000
        // ms more have passed.
        page.performClick();
        idle(300);
        assertEquals(1f, page.findViewById(R.id.control_container).getAlpha(), 0f);
        idle(3000);
        assertEquals(0f, page.findViewById(R.id.control_container).getAlpha(), 0f);

        // Moving two pages away to the image releases the first player, whose shadow state becomes
        // END.
        pager.setCurrentItem(2, false);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
