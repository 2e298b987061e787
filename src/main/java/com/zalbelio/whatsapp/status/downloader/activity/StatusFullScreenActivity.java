/*
 * Full-screen pager over one list of status media. The intent's downloaded flag picks the list and
 * its position picks the starting page. The list is a copy taken from ModelManager in onCreate,
 * and currentPosition follows the selected page so the toolbar buttons act on the item shown. Send
 * and share build an ACTION_SEND chooser for the item's file. Download copies the file to a
 * downloads folder on a background thread, and delete removes the file and closes the screen. Both
 * post STATUS_ITEM_REFRESH events on the default EventBus.
 */
package com.zalbelio.whatsapp.status.downloader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.storage.DimensionUtils;
import com.zalbelio.whatsapp.status.downloader.storage.MediaUtils;
import com.zalbelio.whatsapp.status.downloader.storage.SnackbarUtils;
import com.zalbelio.whatsapp.status.downloader.storage.StatusEvent;
import com.zalbelio.whatsapp.status.downloader.model.Model;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;
import com.zalbelio.whatsapp.status.downloader.adapter.StatusAdapter;
import com.zalbelio.whatsapp.status.downloader.widget.StatusPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Full screen show images & videos
 */
public class StatusFullScreenActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private StatusPagerAdapter pagerAdapter;
    /**
     * A copy made in loadModels. Changes in ModelManager after onCreate do not reach the pager.
     */
    private List<Model> models;
    /**
     * Index into models, set from the intent and then by onPageSelected. The click listener checks
     * it against models.size() before using it.
     */
    private int currentPosition;
    /**
     * True shows the downloaded list with a delete button. False shows all statuses with a
     * download button.
     */
    private boolean downloadedOnly;

    /**
     * The extra keys must match the ones read in onCreate. For example, position 3 with
     * isDownloaded true opens the fourth downloaded item.
     */
    public static Intent createIntent(Context context, int position, boolean isDownloaded) {
        Intent intent = new Intent(context, StatusFullScreenActivity.class);
        intent.putExtra("bundle_key_position", position);
        intent.putExtra("bundle_key_is_downloaded", isDownloaded);
        return intent;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A null list, or a position at or past the end of the list, makes the click do
            // nothing.
            if (models != null && currentPosition < models.size()) {
                Model media = models.get(currentPosition);
                if (view.getId() == R.id.text_send) {
                    // Send targets a fixed package name. Share passes null, so the chooser lists
                    // every app that accepts the type.
                    sendStatus(media, "com.whatsapp");
                } else if (view.getId() == R.id.text_download) {
                    downloadStatus(media);
                } else if (view.getId() == R.id.text_share) {
                    sendStatus(media, null);
                } else if (view.getId() == R.id.text_delete) {
                    File file = new File(media.filePath);
                    // A missing file does nothing. An existing one posts the refresh event even
                    // when delete() fails, and only a successful delete closes the screen.
                    if (file.exists()) {
                        if (file.delete()) {
                            finish();
                        }
                        // Notify the changes
                        EventBus.getDefault().post(
                                new StatusEvent(StatusEvent.EventType.STATUS_ITEM_REFRESH));
                    }
                }
            }
        }
    };

    private void downloadStatus(Model media) {
        final File statusFile = new File(media.filePath);
        // The copy runs on a new thread, so the file I/O stays off the UI thread. Any exception
        // from the copy shows the failure message and prints the stack trace.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StatusAdapter.copyFile(statusFile,
                            new File(MediaUtils.getStorageRoot() +
                                    "/ChatKb/downloaded/statuses/" + statusFile.getName()));
                    EventBus.getDefault().post(
                            new StatusEvent(StatusEvent.EventType.STATUS_ITEM_REFRESH));
                    if (viewPager != null) {
                        // The snackbar is offset 8dp from the left and 68dp from the bottom,
                        // converted to pixels for the current screen density.
                        int left = DimensionUtils.dpToPx(StatusFullScreenActivity.this, 8f);
                        int bottom = DimensionUtils.dpToPx(StatusFullScreenActivity.this, 68f);
                        SnackbarUtils.showSnackbar(viewPager,
                                "Downloaded to Gallery", left, bottom);
                    }
                } catch (Exception e) {
                    if (viewPager != null) {
                        int left = DimensionUtils.dpToPx(StatusFullScreenActivity.this, 8f);
                        int bottom = DimensionUtils.dpToPx(StatusFullScreenActivity.this, 68f);
                        SnackbarUtils.showSnackbar(viewPager,
                                "Downloaded Fail", left, bottom);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void sendStatus(Model media, String packageName) {
        File statusFile = new File(media.filePath);

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        whatsappIntent.setType(media.type == Model.Type.VIDEO ? "video/*" : "image/*");

        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, "com.zalbelio.whatsapp.status.downloader.provider.files", statusFile)
                : Uri.fromFile(statusFile);
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // A null or empty package name leaves the intent open to any app.
        if (!TextUtils.isEmpty(packageName)) {
            whatsappIntent.setPackage(packageName);
        }

        // The chooser title is the same for images and videos.
        startActivity(Intent.createChooser(whatsappIntent, "Share Image"));
    }

    private List<Model> loadModels() {
        if (this.downloadedOnly) {
            return new ArrayList<>(ModelManager.getInstance().getDownloadedStatusList());
        } else {
            return new ArrayList<>(ModelManager.getInstance().getStatusList());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras fall back to position 0 and the full status list.
        this.currentPosition = getIntent().getIntExtra("bundle_key_position", 0);
        this.downloadedOnly = getIntent().getBooleanExtra("bundle_key_is_downloaded", false);
        this.models = loadModels();
        setContentView(R.layout.activity_fullscreen_status);

        // Set up pager view
        this.pagerAdapter = new StatusPagerAdapter(this.models);
        this.viewPager = findViewById(R.id.full_screen_pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.currentPosition);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the toolbar buttons pointed at the page now shown.
                StatusFullScreenActivity.this.currentPosition = position;
            }
        });

        // Set up toolbar action buttons
        TextView downloadButton = findViewById(R.id.text_download);
        TextView deleteButton = findViewById(R.id.text_delete);
        // Download is offered only for the full list and delete only for downloaded items. Both
        // buttons share one listener that branches on the view id.
        if (this.downloadedOnly) {
            downloadButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);

        }
        downloadButton.setOnClickListener(this.clickListener);
        deleteButton.setOnClickListener(this.clickListener);

        findViewById(R.id.text_send).setOnClickListener(this.clickListener);
        findViewById(R.id.text_share).setOnClickListener(this.clickListener);

        // The up arrow is handled by onSupportNavigateUp, which just finishes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
