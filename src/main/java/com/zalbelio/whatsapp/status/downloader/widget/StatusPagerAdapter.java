/*
 * Feeds a ViewPager with one page per Model: a video gets an inflated VideoPlayView, and an image
 * gets a plain ImageView filled by Glide. Each page view is also its own key object, which
 * isViewFromObject relies on. setPrimaryItem plays the video on the current page and pauses the
 * one just left. destroyItem frees the Glide request or the video player when a page is dropped.
 */
package com.zalbelio.whatsapp.status.downloader.widget;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.model.Model;

import java.util.List;

public class StatusPagerAdapter extends PagerAdapter {

    /**
     * Kept by reference and read live by getCount and instantiateItem.
     */
    private final List<Model> models;

    /**
     * The page on screen. The pager builds the pages beside it too, and only this one may play.
     */
    private Object primaryItem;

    public StatusPagerAdapter(List<Model> models) {
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    private void loadImage(Model model, ImageView imageView) {
        Glide.with(imageView.getContext())
                .load(model.filePath)
                .placeholder(android.R.color.transparent)
                .error(R.color.image_place_holder)
                .fitCenter()
                .into(imageView);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Model model = models.get(position);
        View view = null;

        if (model.type == Model.Type.VIDEO) {
            final VideoPlayView videoPlayView = (VideoPlayView)LayoutInflater.from(container.getContext()).inflate(R.layout.status_fullscreen_video, container, false);
            view = videoPlayView;
            // The path is set before addView below, because attaching the view leads to its
            // surface being created and the file being opened, which reads this path.
            videoPlayView.setFilePath(model.filePath);
        } else {
            final ImageView imageView = new ImageView(container.getContext());
            view = imageView;
            loadImage(model, imageView);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager can call this again for the page that is already current. Returning here keeps
        // a video the user paused from being restarted.
        if (object == primaryItem) {
            return;
        }
        // The old page pauses before the new one starts, so no two pages play together.
        if (primaryItem instanceof VideoPlayView) {
            ((VideoPlayView) primaryItem).setActive(false);
        }
        if (object instanceof VideoPlayView) {
            ((VideoPlayView) object).setActive(true);
        }
        primaryItem = object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        container.removeView(view);

        // Cleanup depends on the page type: image pages go to Glide.clear, video pages release
        // their player.
        if (object instanceof ImageView) {
            Glide.clear(view);
        } else if (object instanceof VideoPlayView) {
            ((VideoPlayView)object).release();
        }
    }
}
