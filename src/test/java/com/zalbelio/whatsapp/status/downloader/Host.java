/*
 * Shared base for the app's Robolectric tests. Before each test it restores the first storage root
 * and empties the statuses and downloaded folders. It also writes files with chosen ages, runs the
 * app from splash to main screen with the permission granted or denied, and finds the tabs' grids
 * and item views. The main looper is driven by hand: idle advances the clock, while waitFor polls
 * so that results posted from other threads are picked up.
 */
package com.zalbelio.whatsapp.status.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbelio.whatsapp.status.downloader.activity.SplashActivity;
import com.zalbelio.whatsapp.status.downloader.activity.StatusesActivity;
import com.zalbelio.whatsapp.status.downloader.fragment.StatusesPageFragment;
import com.zalbelio.whatsapp.status.downloader.storage.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part for the tests: storage contents, the user's permission answer, the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * One minute in milliseconds, the unit for file ages.
     */
    protected static final long MINUTE = 60_000L;
    /**
     * The single permission the tests grant, deny or answer.
     */
    protected static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The app and FileProvider keep the first storage root they saw, as on a device whose storage
     * stays put; Robolectric gives each test a new one. Each test gets the first root back, emptied.
     */
    @Before
    public void emptyStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(MediaUtils.getWhatsAppDir()).getParentFile().toPath());
        for (File dir : new File[] {statusDir(), downloadedDir()}) {
            // listFiles returns null for a folder that doesn't exist yet, which is treated as
            // empty.
            File[] old = dir.listFiles();
            for (File file : old == null ? new File[0] : old) {
                file.delete();
            }
        }
    }

    protected static File statusDir() {
        // The folder whose media the Status tab lists.
        return new File(MediaUtils.getWhatsAppDir() + "Media/.Statuses/");
    }

    protected static File downloadedDir() {
        // The folder downloads are copied into and the Downloaded tab lists.
        return new File(MediaUtils.getStorageRoot() + "/ChatKb/downloaded/statuses/");
    }

    /**
     * Each file holds its own name as text, so contents differ per file.
     */
    protected static File write(File dir, String name, long age) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("content of " + name).getBytes());
        }
        // The modified time is set age milliseconds in the past; it decides list order and the age
        // label, e.g. 5 * MINUTE + 1000 shows as "5min ago".
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then; idle(0)
     * runs only tasks already due.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, while other threads post to it. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms sleeps, about five seconds plus task time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives background work time to post to the main looper before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * The permission state is set before the splash is built, so its first check sees it.
     */
    protected static SplashActivity splash(boolean grant) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        }
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Starts the app, answers the permission request with a denial if not granted, opens the main screen. */
    protected static ActivityController<StatusesActivity> mainScreen(boolean grant) {
        SplashActivity splash = splash(grant);
        if (!grant) {
            // 5566 is the splash's request code, as StatusesTest asserts; the denial is delivered
            // by calling the callback directly.
            splash.onRequestPermissionsResult(5566, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        }
        // 2000 ms is the splash delay before it starts the main screen.
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The main screen is built from the intent the splash asked to start.
        return Robolectric.buildActivity(StatusesActivity.class, next).setup();
    }

    /** The main screen, once both tabs have loaded. */
    protected static StatusesActivity launch(boolean grant) {
        StatusesActivity activity = mainScreen(grant).get();
        waitFor(() -> loaded(activity));
        return activity;
    }

    protected static List<StatusesPageFragment> pages(StatusesActivity activity) {
        List<StatusesPageFragment> pages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StatusesPageFragment) {
                pages.add((StatusesPageFragment) fragment);
            }
        }
        return pages;
    }

    /**
     * Every page's progress bar must be GONE, and both pages must exist; with fewer pages the loop
     * passes trivially, which the size check catches.
     */
    protected static boolean loaded(StatusesActivity activity) {
        for (StatusesPageFragment page : pages(activity)) {
            if (page.getView().findViewById(R.id.progress_bar).getVisibility() != View.GONE) {
                return false;
            }
        }
        return pages(activity).size() == 2;
    }

    /** The tab's grid, laid out: 0 = Status, 1 = Downloaded. */
    protected static RecyclerView grid(StatusesActivity activity, int tab) {
        // Measures and lays the grid out at 720 by 2000 on each call, so view holders exist for
        // findViewHolderForAdapterPosition without a real window.
        RecyclerView grid = pages(activity).get(tab).getView().findViewById(R.id.recycler_statuses);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 2000);
        return grid;
    }

    protected static View item(StatusesActivity activity, int tab, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, and then this
        // throws a NullPointerException.
        return grid(activity, tab).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * used to spot the download messages.
     */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
