/*
 * Shows status media files in a RecyclerView in one of two modes: mode 0 lists current statuses
 * with a download button, and mode 1 lists downloaded statuses with a share button and long-press
 * multi-selection for deletion. attachView stores the fragment, starts a ModelManager load and
 * registers the listener; when loading finishes, onModelsLoaded copies the list into models and
 * refreshes the view. Downloads and deletions post STATUS_ITEM_REFRESH on the EventBus. Only a
 * mode 1 instance is registered to receive it, and it answers by reloading, so the same listener
 * path runs again. The selection state is shared by the click listeners, the bind step and
 * deleteSelected.
 */
package com.zalbelio.whatsapp.status.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.activity.StatusFullScreenActivity;
import com.zalbelio.whatsapp.status.downloader.fragment.StatusesPageFragment;
import com.zalbelio.whatsapp.status.downloader.model.Model;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;
import com.zalbelio.whatsapp.status.downloader.storage.DimensionUtils;
import com.zalbelio.whatsapp.status.downloader.storage.MediaUtils;
import com.zalbelio.whatsapp.status.downloader.storage.SnackbarUtils;
import com.zalbelio.whatsapp.status.downloader.storage.StatusEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatusAdapter {
    /**
     * Of the ModelManager callbacks, only load completion is acted on; the export callbacks are
     * left empty.
     */
    private final ModelManager.WhatsAppListener modelListener = new ModelManager.WhatsAppListener() {
        @Override
        public void onLoadFinish() {
            onModelsLoaded();
        }

        @Override
        public void onExportBegin() {

        }

        @Override
        public void onExportProgress(int progress, int total) {

        }

        @Override
        public void onExportFinish() {

        }
    };

    /**
     * 0 selects the current status list; any other value selects the downloaded list. That choice
     * also sets the empty-state art, the button icon and action, and whether long-press selection
     * is on.
     */
    private final int mode;
    private final ItemAdapter adapter;

    /**
     * Set only by onModelsLoaded, as a private copy of the ModelManager list, so positions stay
     * stable until the next load.
     */
    private List<Model> models;
    private StatusesPageFragment statusView;


    //for selection mode
    private boolean selectionMode = false;
    /**
     * Models chosen in selection mode; bindItem reads it to draw the check icons and
     * deleteSelected works through it.
     */
    private final List<Model> selectedModels = new ArrayList<>();
    private SelectionListener selectionCallback;

    public static interface SelectionListener {
        void onSelectionModeChanged(boolean enabled);
    }


    /**
     * Only mode 1 registers on the EventBus, so only the downloaded list reloads when a refresh
     * event arrives.
     */
    public StatusAdapter(int mode, SelectionListener listener) {
        this.mode = mode;
        if (this.mode == 1) {
            EventBus.getDefault().register(this);
        }
        this.adapter = new ItemAdapter();
        this.selectionCallback = listener;
    }

    private Editable createEmptyText(Context context) {
        // The string resource holds a "*" that marks where the download icon goes.
        final SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.downloaded_empty_text));
        final int index = builder.toString().indexOf("*");

        // Replace the "*" placeholder with the download icon
        final Drawable drawable = context.getResources().getDrawable(R.drawable.download_brown);
        int size = DimensionUtils.dpToPx(context, 14.0f);
        drawable.setBounds(0, 0, size, size);
        // The image span covers exactly the one "*" character, so the icon takes its place in the
        // text.
        builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }


    private List<Model> loadModels() {
        List<Model> lsModels;
        if (this.mode == 0) {
            lsModels = ModelManager.getInstance().getStatusList();
        } else {
            lsModels = ModelManager.getInstance().getDownloadedStatusList();
        }
        // The copy keeps the adapter's list apart from ModelManager's, so a reload does not change
        // rows until onModelsLoaded swaps in the new list.
        return new ArrayList<>(lsModels);
    }

    private void onModelsLoaded() {
        this.models = loadModels();
        // Requires attachView to have run first, because statusView is set only there; the flag
        // passed is true when there is nothing to show.
        statusView.showContent(models.size() == 0);
        adapter.notifyDataSetChanged();
        if (mode == 0) {
            Bundle params = new Bundle();
            params.putString("status_count", "" + ModelManager.getInstance().getStatusList().size());
            params.putString("dStatus_count", "" + ModelManager.getInstance().getDownloadedStatusList().size());
        }
    }

    public int getEmptyImageRes() {
        return mode == 0 ? R.drawable.ic_statuses_empty : R.drawable.illustration_bg;
    }

    public Editable getEmptyText(Context context) {
        return mode == 0 ?
                new SpannableStringBuilder(context.getString(R.string.status_empty_text)) :
                createEmptyText(context);
    }


    public void attachView(StatusesPageFragment view) {
        this.statusView = view;
        // The load is started before the progress indicator is shown; results arrive through
        // modelListener, which is registered next.
        ModelManager.getInstance().load(true);
        statusView.showProgress(true);
        ModelManager.getInstance().addListener(this.modelListener);
    }

    public ItemAdapter getAdapter() {
        return adapter;
    }


    /**
     * Removes the listener added in attachView. The event bus registration is released separately
     * by unregister.
     */
    public void detachView() {
        ModelManager.getInstance().removeListener(this.modelListener);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Deletes the file behind each selected model, then leaves selection mode and posts a refresh
     * so the list reloads without the deleted files. Files that no longer exist are skipped.
     */
    public void deleteSelected() {
        if (selectedModels.size() == 0) return;
        for (Model model : selectedModels) {
            File f = new File(model.filePath);
            if (f.exists()) {
                f.delete();
            }
        }
        selectedModels.clear();
        selectionMode = false;
        if (selectionCallback != null) {
            selectionCallback.onSelectionModeChanged(false);
        }

        EventBus.getDefault().post(new StatusEvent(StatusEvent.EventType.STATUS_ITEM_REFRESH));
    }


    /**
     * position indexes into models at click time. In selection mode a click toggles that model's
     * selection and redraws every row; removing the last selected model ends selection mode.
     * Otherwise the click opens the full-screen viewer at that position, and the viewer is told
     * whether the list is the downloaded one.
     */
    private View.OnClickListener createClickListener(final int position, final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    Model m = models.get(position);
                    if (selectedModels.contains(m)) {
                        selectedModels.remove(m);

                        if (selectedModels.size() == 0) {
                            selectionMode = false;
                            if (selectionCallback != null) {
                                selectionCallback.onSelectionModeChanged(false);
                            }
                        }
                    } else {
                        selectedModels.add(m);
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }

                Context context = view.getContext();
                context.startActivity(StatusFullScreenActivity.createIntent(context, position, mode == 1));
            }
        };
    }

    /**
     * A long press starts selection mode with only this model selected. When selection mode is
     * already on, it returns false so the press is not consumed.
     */
    private View.OnLongClickListener createLongClickListener(final Model model) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectionMode) return false;

                selectionMode = true;
                if (selectionCallback != null) {
                    selectionCallback.onSelectionModeChanged(true);
                }
                selectedModels.clear();
                selectedModels.add(model);
                adapter.notifyDataSetChanged();
                return true;
            }
        };
    }

    /**
     * Turns an age in milliseconds into whole minutes, hours or days, truncating each time. For
     * example, 5,400,000 ms (90 minutes) is under a day, so it gives 5400000/1000/60/60 = 1, that
     * is "1hr ago"; 45 minutes gives "45min ago".
     */
    private String formatTimeAgo(long timeStamp) {
        long diff = System.currentTimeMillis() - timeStamp;
        if (diff < TimeUnit.HOURS.toMillis(1L)) {
            return (diff / 1000L / 60L) + "min ago";
        } else if (diff < TimeUnit.DAYS.toMillis(1L)) {
            return (diff / 1000L / 60L / 60L) + "hr ago";
        } else {
            return (diff / 1000L / 60L / 60L / 24L) + "days ago";
        }
    }

    /**
     * Creates any missing parent directories and the target file, then copies the whole source
     * through file channels, starting at offset 0. Both channels are closed in the finally block,
     * even when the transfer throws.
     */
    public static void copyFile(File src, File dst)
            throws IOException {
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * The copy runs on a new thread. The destination is a fixed folder under external storage,
     * keyed by the model's name, so downloading the same name again writes over the earlier copy.
     * A successful copy posts a refresh so the downloaded list picks up the new file.
     */
    private View.OnClickListener createDownloadListener(final Model model) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final View root = statusView.getView();
                        try {
                            copyFile(new File(model.filePath), new File(MediaUtils.getStorageRoot() + "/ChatKb/downloaded/statuses/" + model.name));
                            if (root != null) {
                                int margin = DimensionUtils.dpToPx(statusView.getContext(), 8.0f);
                                SnackbarUtils.showSnackbar(root, "Downloaded to Gallery", margin, margin);
                            }
                            EventBus.getDefault().post(new StatusEvent(StatusEvent.EventType.STATUS_ITEM_REFRESH));
                        } catch (Exception e) {
                            if (root != null && statusView.getContext() != null) {
                                int margin = DimensionUtils.dpToPx(statusView.getContext(), 8.0f);
                                SnackbarUtils.showSnackbar(root, "Downloaded Fail", margin, margin);
                            }
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
    }

    private View.OnClickListener createShareListener(final Model model) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(model.filePath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType(model.type == Model.Type.VIDEO ? "video/*" : "image/*");
                Log.d("StatusAdapter", "file = " + file);

                // On Android N and later the file is shared through a content URI from the
                // FileProvider with this authority; earlier versions use a plain file URI.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(view.getContext(), "com.zalbelio.whatsapp.status.downloader.provider.files", file) : Uri.fromFile(file);

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Setting the package limits the share targets to that one app.
                shareIntent.setPackage("com.whatsapp");
                view.getContext().startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }
        };
    }

    /**
     * Holds the views of one row, looked up once when the row layout is inflated.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        ImageView playIcon;
        ImageView downloadButton;

        ImageView contentImage;
        TextView timeText;

        public ItemHolder(View view) {
            super(view);


            contentImage = view.findViewById(R.id.image_content);
            playIcon = view.findViewById(R.id.image_video_play);
            timeText = view.findViewById(R.id.text_time);
            downloadButton = view.findViewById(R.id.image_download);
        }
    }

    /**
     * Both view types use the same layout; the type number only tells videos from other media.
     */
    public class ItemAdapter extends RecyclerView.Adapter {
        public ItemHolder createHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_status, container, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            bindItem((ItemHolder) v, position);
        }

        public void bindItem(ItemHolder holder, int position) {
            Model m = models.get(position);
            boolean isVideo = m.type == Model.Type.VIDEO;

            Glide.with(holder.itemView.getContext())
                    .load(m.filePath)
                    .asBitmap()
                    .placeholder(android.R.color.transparent)
                    .error(R.color.image_place_holder)
                    .centerCrop()
                    .into(holder.contentImage);

            // A new listener is made on every bind because each one captures the row's position or
            // model; binding all rows again after a reload keeps these values current.
            holder.contentImage.setOnClickListener(createClickListener(position, isVideo ? "video" : "image"));
            if (mode == 1) {
                holder.contentImage.setOnLongClickListener(createLongClickListener(m));
            } else {
                // The long-press listener is cleared explicitly, because a recycled holder could
                // still carry one from an earlier bind.
                holder.contentImage.setOnLongClickListener(null);
            }

            // In selection mode the button becomes a selection marker and takes no clicks; row
            // clicks do the toggling instead.
            if (selectionMode) {
                holder.downloadButton.setImageResource(
                        selectedModels.contains(m) ? R.drawable.selected : R.drawable.select
                );
                holder.downloadButton.setOnClickListener(null);
            } else {
                holder.downloadButton.setImageResource(mode == 0 ? R.drawable.download : R.drawable.send);
                holder.downloadButton.setOnClickListener(mode == 0 ? createDownloadListener(m) : createShareListener(m));
            }

            holder.playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            holder.timeText.setText(formatTimeAgo(m.lastModify));
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for videos and 1 for everything else.
            return (models.get(position).type == Model.Type.VIDEO) ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Called on the main thread. A refresh event only starts a new load, and the rows update later
     * through modelListener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StatusEvent event) {
        if (event.type == StatusEvent.EventType.STATUS_ITEM_REFRESH) {
            ModelManager.getInstance().load(true);
        }
    }

}
