package com.zalbelio.whatsapp.status.downloader.storage;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SnackbarUtils {

    /**
     * Does nothing when root is null. The margins are added to the existing ones: horizontalMargin
     * on both left and right, bottomMargin at the bottom. Parents of other layout types keep their
     * margins.
     */
    public static void showSnackbar(View root, String text, int horizontalMargin, int bottomMargin) {
        if(root == null) return;
        Snackbar snack = Snackbar.make(root, text, Snackbar.LENGTH_SHORT);
        View view = snack.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();

        // Widen the horizontal margins and lift the bar off the bottom edge
        if(params instanceof CoordinatorLayout.LayoutParams){
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(
                    layoutParams.leftMargin + horizontalMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin + horizontalMargin,
                    layoutParams.bottomMargin + bottomMargin);

        }else if(params instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(
                    layoutParams.leftMargin + horizontalMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin + horizontalMargin,
                    layoutParams.bottomMargin + bottomMargin);
        }
        // params is the object just edited. Setting it back makes the view lay out again with the
        // new margins.
        view.setLayoutParams(params);
        snack.show();
    }
}
