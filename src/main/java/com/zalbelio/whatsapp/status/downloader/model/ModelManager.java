/*
 * Keeps app-wide lists of the files in the WhatsApp status folder and in a downloaded statuses
 * folder under the storage root. The lists are rebuilt off the main thread and published back on
 * it. init must run first, because it creates the worker thread and the main-thread handler that
 * load and doLoad use. load queues doLoad, which lists both folders, turns each file into a Model
 * sorted newest first, and posts the result as a LoadData message. The handler then replaces the
 * contents of the two shared lists, sets the ready flag and tells each live listener.
 */
package com.zalbelio.whatsapp.status.downloader.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalbelio.whatsapp.status.downloader.storage.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ModelManager {
    private static final String WALLPAPER_PATH = "/WhatsApp/Backups/wallpaper.bkup";
    private static final String BGWALLPAPER_PATH = "/GBWhatsApp/Backups/wallpaper.bkup";
    /**
     * Its contents are replaced only by UIHandler on the main thread. getStatusList hands out this
     * same list, so a caller's copy changes whenever a load finishes.
     */
    private final List<Model> mStatusList = new ArrayList<>();
    private final List<Model> mDownloadedStatusList = new ArrayList<>();
    private Context mContext;
    private boolean mIsReady = false;
    private boolean mIsLoading = false;
    private Bitmap mBackground;
    private Bitmap mCache;
    /**
     * Weak references let a listener be garbage collected without calling removeListener. Cleared
     * entries stay in the list and are skipped when events are sent.
     */
    private List<WeakReference<WhatsAppListener>> mListeners = new ArrayList<>();
    private ExecutorService mWorkThread;
    private UIHandler mMainHandler;

    private static final int MSG_EXPORT_PROGRESS = 1000;
    private static final int MSG_EXPORT_BEGIN = 1001;
    private static final int MSG_EXPORT_FINISH = 1002;
    private static final int MSG_LOAD_FINISH = 1003;

    private long mLastLoadTime;
    private boolean isConditionChanged = false;

    /**
     * Sorts newest first by comparing the second model's time to the first's. For example, times
     * 100 and 200 sort as 200, 100.
     */
    private Comparator<Model> mModelComparator = new Comparator<Model>() {
        @Override
        public int compare(Model model, Model t1) {
            return Long.compare(t1.lastModify, model.lastModify);
        }
    };

    public interface WhatsAppListener {

        void onExportProgress(int current, int total);

        void onExportBegin();

        void onExportFinish();

        void onLoadFinish();
    }

    /**
     * Built on the main looper in init, so listener callbacks and every change to the two shared
     * lists run on the main thread.
     */
    private class UIHandler extends Handler {

        UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {

                case MSG_EXPORT_PROGRESS: {
                    for (WeakReference<WhatsAppListener> listener : mListeners) {

                        if (listener.get() != null) {
                            listener.get().onExportProgress(msg.arg1, msg.arg2);
                        }
                    }
                }
                break;

                case MSG_EXPORT_BEGIN: {
                    for (WeakReference<WhatsAppListener> listener : mListeners) {

                        if (listener.get() != null) {
                            listener.get().onExportBegin();
                        }
                    }
                }
                break;

                case MSG_EXPORT_FINISH: {
                    for (WeakReference<WhatsAppListener> listener : mListeners) {

                        if (listener.get() != null) {
                            listener.get().onExportFinish();
                        }
                    }
                }
                break;

                case MSG_LOAD_FINISH: {
                    // A message with no data still marks the manager ready and notifies listeners,
                    // and the old lists stay as they were.
                    if (msg.obj != null) {
                        LoadData data = (LoadData) msg.obj;
                        mStatusList.clear();
                        mStatusList.addAll(data.mStatusList);
                        mDownloadedStatusList.clear();
                        mDownloadedStatusList.addAll(data.mDownloadedStatusList);
                    }
                    // Set here, on the main thread, once the lists hold the new data.
                    mIsReady = true;
                    mIsLoading = false;

                    for (WeakReference<WhatsAppListener> listener : mListeners) {

                        if (listener.get() != null) {
                            listener.get().onLoadFinish();
                        }
                    }

                }
                break;
            }
        }
    }

    /**
     * The instance is created when getInstance first loads this holder class, and JVM class
     * initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static ModelManager sInstance = new ModelManager();
    }

    private ModelManager() {

    }

    /**
     * Filled on the worker thread and passed whole inside the message, so the worker never writes
     * to the shared lists.
     */
    private class LoadData {

        private List<Model> mStatusList = new ArrayList<>();
        private List<Model> mDownloadedStatusList = new ArrayList<>();

    }

    public static ModelManager getInstance() {
        return InstanceHolder.sInstance;
    }


    private void sendMessage(Handler handler, int what, int arg1, int arg2, Object o) {
        Message message = handler.obtainMessage(what);
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = o;
        // A zero delay queues the message for the main looper's next turn, and the caller does not
        // wait for it.
        handler.sendMessageDelayed(message, 0);
    }

    private void sendMessageDelay(Handler handler, int what, int arg1, int arg2, int delayMillis) {
        Message message = handler.obtainMessage(what);
        message.arg1 = arg1;
        message.arg2 = arg2;
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Nothing stops duplicates, so a listener added twice is notified twice.
     */
    public void addListener(WhatsAppListener listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    public List<Model> getDownloadedStatusList() {
        return mDownloadedStatusList;
    }

    public List<Model> getStatusList() {
        return mStatusList;
    }

    public void init(Context context) {
        // The application context keeps this long-lived singleton from holding on to an Activity.
        this.mContext = context.getApplicationContext();
        // A last-load time of 0 lets the next load pass the one-hour check.
        this.mLastLoadTime = 0;
        mIsReady = false;
        this.mIsLoading = false;
        this.mWorkThread = Executors.newSingleThreadExecutor();
        this.mMainHandler = new UIHandler(Looper.getMainLooper());
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void load() {

        load(false);

    }

    public void load(boolean forced) {

        long duration = TimeUnit.HOURS.toMillis(1);

        // A load runs only when none is running and either forced is set or at least an hour has
        // passed. For example, with a last load at t and a call at t + 1,800,000 ms, 30 minutes is
        // less than 3,600,000 ms, so the call returns without loading.
        boolean needLoad = !mIsLoading && (forced || System.currentTimeMillis() - mLastLoadTime >= duration);

        if (!needLoad) {

            return;
        }

        // The time is stamped at the start, so the hour counts from when a load began, not from
        // when it finished.
        mLastLoadTime = System.currentTimeMillis();
        mIsLoading = true;
        // isReady reads false until MSG_LOAD_FINISH arrives.
        mIsReady = false;

        if (mWorkThread != null) {

            mWorkThread.submit(new Runnable() {
                @Override
                public void run() {
                    doLoad();
                }
            });
        }
    }


    public void removeListener(WhatsAppListener listener) {

        for (WeakReference<WhatsAppListener> reference : mListeners) {

            if (reference.get() == listener) {

                // Breaking right after the removal ends the for-each loop before its iterator
                // moves on, which would otherwise throw ConcurrentModificationException.
                mListeners.remove(reference);

                break;
            }
        }
    }

    private void doLoad() {
        List<File> statusList = new ArrayList<>();
        List<File> downloadedStatusList = new ArrayList<>();

        statusList.addAll(MediaUtils.listFiles(MediaUtils.getWhatsAppDir() + "Media/.Statuses/", MediaUtils.mediaFilter));
        downloadedStatusList.addAll(MediaUtils.listFiles(MediaUtils.getStorageRoot() + "/ChatKb/downloaded/statuses/", MediaUtils.mediaFilter));

        LoadData data = new LoadData();

        for (int index = 0; index < statusList.size(); ++index) {

            File file = statusList.get(index);

            Model model = new Model();
            model.filePath = file.getPath();
            model.lastModify = file.lastModified();
            model.name = MediaUtils.getFileName(model.filePath);
            model.type = MediaUtils.isVideo(file) ? Model.Type.VIDEO : Model.Type.IMAGE;
            // index is the file's position in the listing order, not in the sorted list. The sort
            // after each add leaves the list newest first once every file is in.
            model.index = index;
            data.mStatusList.add(model);
            Collections.sort(data.mStatusList, mModelComparator);

        }

        for (int index = 0; index < downloadedStatusList.size(); ++index) {

            File file = downloadedStatusList.get(index);

            Model model = new Model();
            model.filePath = file.getPath();
            model.lastModify = file.lastModified();
            model.name = MediaUtils.getFileName(model.filePath);
            model.type = MediaUtils.isVideo(file) ? Model.Type.VIDEO : Model.Type.IMAGE;
            model.index = index;
            data.mDownloadedStatusList.add(model);
            Collections.sort(data.mDownloadedStatusList, mModelComparator);

        }

        // Hands the result to the main thread, where UIHandler swaps it into the shared lists.
        sendMessage(mMainHandler, MSG_LOAD_FINISH, 0, 0, data);

    }

}
