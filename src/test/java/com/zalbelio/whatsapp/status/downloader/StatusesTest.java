/*
 * Exercises the app's main flows from splash to main screen. It covers splash timing and the
 * permission request, tab and pager linkage, and the Status list's order, age labels and video
 * icon. It also covers the empty hints, download and its failure, sending to WhatsApp,
 * multi-select delete, the hint dialog, and a late permission grant, including after recreation.
 * Each test writes its files before launching through Host, and reads views, started intents,
 * dialogs and the shared ModelManager. Work that completes later is awaited with waitFor.
 */
package com.zalbelio.whatsapp.status.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalbelio.whatsapp.status.downloader.activity.SplashActivity;
import com.zalbelio.whatsapp.status.downloader.activity.StatusesActivity;
import com.zalbelio.whatsapp.status.downloader.fragment.StatusesPageFragment;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StatusesTest extends Host {

    @Test
    public void splashWithPermissionLoadsAndOpensMainScreenAfterTwoSeconds() throws Exception {
        write(statusDir(), "splash.jpg", MINUTE);
        SplashActivity splash = splash(true);
        // Nothing has started at 1800 ms; the main screen starts once 2000 ms have passed and the
        // splash finishes.
        idle(1800);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StatusesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The status list lands in the shared ModelManager and may arrive after the switch, so the
        // test polls for the one written file.
        waitFor(() -> ModelManager.getInstance().getStatusList().size() == 1
                && ModelManager.getInstance().getStatusList().get(0).name.equals("splash.jpg"));
    }

    @Test
    public void splashAsksForPermissionAndOpensMainScreenWhateverTheAnswer() {
        SplashActivity denied = splash(false);
        // Without the permission, the splash asks for it with request code 5566.
        assertEquals(5566, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(5566, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        idle(2000);
        assertTrue(denied.isFinishing());
        // A denial still leads on to the main screen but leaves the model not ready.
        assertFalse(ModelManager.getInstance().isReady());

        // Built denied again so that it asks; this time it receives a grant, which makes the model
        // ready.
        SplashActivity granted = splash(false);
        granted.onRequestPermissionsResult(5566, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ModelManager.getInstance().isReady());
        idle(2000);
        assertTrue(granted.isFinishing());
    }

    @Test
    public void mainScreenLinksTabsAndPagerAndClosesFromTheUpArrow() {
        StatusesActivity activity = launch(true);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("Status", tabs.getTabAt(0).getText());
        assertEquals("Downloaded", tabs.getTabAt(1).getText());
        // Selecting a tab moves the pager, and moving the pager selects the tab.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_hint).isVisible());
        // The toolbar's navigation button is its ImageButton child; clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusTabListsMediaNewestFirstWithAgeAndPlayIcon() throws Exception {
        // Each age is a little past a whole unit so its label is unambiguous.
        write(statusDir(), "old.jpg", 2 * 24 * 60 * MINUTE + MINUTE);
        write(statusDir(), "clip.mp4", 5 * MINUTE + 1000);
        write(statusDir(), "mid.gif", 3 * 60 * MINUTE + MINUTE);
        // notes.txt is the newest file, yet it is not listed, which leaves three items.
        write(statusDir(), "notes.txt", MINUTE);
        StatusesActivity activity = launch(true);

        assertEquals(3, grid(activity, 0).getAdapter().getItemCount());
        // Newest first: the clip at 5 min, then mid.gif at 3 hr, then old.jpg at 2 days; only the
        // clip, at position 0, shows the play overlay.
        String[] ages = {"5min ago", "3hr ago", "2days ago"};
        for (int i = 0; i < 3; i++) {
            assertEquals(ages[i], ((TextView) item(activity, 0, i, R.id.text_time)).getText().toString());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, item(activity, 0, i, R.id.image_video_play).getVisibility());
        }
    }

    @Test
    public void emptyTabsShowTheirHints() {
        StatusesActivity activity = launch(true);
        TextView statusHint = pages(activity).get(0).getView().findViewById(R.id.status_empty_hint);
        assertEquals(View.VISIBLE, statusHint.getVisibility());
        assertEquals(activity.getString(R.string.status_empty_text), statusHint.getText().toString());
        // Index 1 of getCompoundDrawables is the drawable above the text.
        assertTrue(statusHint.getCompoundDrawables()[1] != null);

        TextView downloadedHint = pages(activity).get(1).getView().findViewById(R.id.status_empty_hint);
        Spanned text = (Spanned) downloadedHint.getText();
        // The Downloaded hint holds exactly one ImageSpan, covering the single character at the
        // first '*' in the text.
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text.toString().indexOf('*'), text.getSpanStart(spans[0]));
        assertEquals(text.getSpanStart(spans[0]) + 1, text.getSpanEnd(spans[0]));
    }

    @Test
    public void downloadCopiesTheStatusAndTheDownloadedTabListsIt() throws Exception {
        File status = write(statusDir(), "a.jpg", MINUTE);
        StatusesActivity activity = launch(true);
        // On the Status tab the image_download view downloads the item.
        item(activity, 0, 0, R.id.image_download).performClick();

        File copy = new File(downloadedDir(), "a.jpg");
        // The copy counts as listed once the Downloaded grid is visible with one item.
        waitFor(() -> grid(activity, 1).getVisibility() == View.VISIBLE
                && grid(activity, 1).getAdapter().getItemCount() == 1);
        assertArrayEquals(Files.readAllBytes(status.toPath()), Files.readAllBytes(copy.toPath()));
        waitFor(() -> showsText(activity.getWindow().getDecorView(), "Downloaded to Gallery"));
    }

    @Test
    public void downloadOfAVanishedStatusReportsFailure() throws Exception {
        File status = write(statusDir(), "a.jpg", MINUTE);
        StatusesActivity activity = launch(true);
        // The file is removed after the list has loaded, so the grid still offers it and the copy
        // has nothing to read.
        status.delete();
        item(activity, 0, 0, R.id.image_download).performClick();
        waitFor(() -> showsText(activity.getWindow().getDecorView(), "Downloaded Fail"));
    }

    @Test
    public void sendFromDownloadedTabOffersTheFileToWhatsApp() throws Exception {
        write(downloadedDir(), "a.jpg", MINUTE);
        StatusesActivity activity = launch(true);
        // On the Downloaded tab the same view id sends the file, through a chooser, instead of
        // downloading it.
        item(activity, 1, 0, R.id.image_download).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalbelio.whatsapp.status.downloader.provider.files", uri.getAuthority());
    }

    @Test
    public void selectedDownloadsAreDeletedAfterConfirming() throws Exception {
        File first = write(downloadedDir(), "a.jpg", MINUTE);
        File second = write(downloadedDir(), "b.jpg", 2 * MINUTE);
        StatusesActivity activity = launch(true);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the tab switch settle before the toolbar menu is read.
        idle(0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // Tapping the only selected item off ends the selection.
        item(activity, 1, 0, R.id.image_content).performLongClick();
        // A long press starts selection mode, which shows the delete action.
        assertTrue(menu.findItem(R.id.menu_delete).isVisible());
        item(activity, 1, 0, R.id.image_content).performClick();
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        assertTrue(menu.findItem(R.id.menu_hint).isVisible());

        // A long press on the first item and a tap on the second select both; the hint action is
        // hidden while selecting.
        item(activity, 1, 0, R.id.image_content).performLongClick();
        item(activity, 1, 1, R.id.image_content).performClick();
        assertFalse(menu.findItem(R.id.menu_hint).isVisible());
        // Delete only opens a confirmation sheet, and nothing is removed until the sheet's delete
        // button is clicked.
        menu.performIdentifierAction(R.id.menu_delete, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(first.exists());
        sheet.findViewById(R.id.text_delete).performClick();

        assertFalse(first.exists() || second.exists());
        assertFalse(sheet.isShowing());
        // With both files gone, the Downloaded grid turns GONE once it reloads.
        waitFor(() -> grid(activity, 1).getVisibility() == View.GONE);
    }

    @Test
    public void hintDialogShowsTheIconTextAndClosesOnOk() {
        StatusesActivity activity = launch(true);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_hint, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.dialog_text)).getText();
        // The dialog's text carries exactly one inline icon.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionButtonAsksAndAGrantHidesItAndLoads() throws Exception {
        // Launched denied, each page shows the permission button, and clicking it asks again with
        // code 5566.
        StatusesActivity activity = launch(false);
        View button = pages(activity).get(0).getView().findViewById(R.id.button_permission);
        View other = pages(activity).get(1).getView().findViewById(R.id.button_permission);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(5566, shadowOf(activity).getLastRequestedPermission().requestCode);

        write(statusDir(), "a.jpg", MINUTE);
        // The grant is set on the application before the callback runs, so any permission check
        // made during the callback sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(5566, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        // One grant hides the buttons on both pages right away, and the Status grid then fills
        // with the new file.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, other.getVisibility());
        waitFor(() -> grid(activity, 0).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aGrantAfterTheMainScreenIsRecreatedHidesTheButtonsAndLoads() throws Exception {
        // recreate() destroys and rebuilds the activity and its fragments; the grant must still
        // reach the rebuilt pages.
        StatusesActivity activity = mainScreen(false).recreate().get();
        waitFor(() -> loaded(activity));
        write(statusDir(), "a.jpg", MINUTE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(5566, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        for (StatusesPageFragment page : pages(activity)) {
            assertEquals(View.GONE, page.getView().findViewById(R.id.button_permission).getVisibility());
        }
        waitFor(() -> grid(activity, 0).getVisibility() == View.VISIBLE);
    }
}
