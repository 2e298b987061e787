/*
 * Hosts two tabs over a ViewPager: the status page and the downloaded page. Each is a
 * StatusesPageFragment with its own StatusAdapter, of type 0 or 1. Both adapters report to one
 * SelectionListener, which swaps the hint and delete menu items according to whether a selection
 * exists. The hint item opens a fixed-size dialog whose text shows an inline icon in place of a
 * star character. A granted storage permission result for request code 5566, which the pages
 * request, reloads models and hides the permission buttons of the pages already created.
 */
package com.zalbelio.whatsapp.status.downloader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.fragment.StatusesPageFragment;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;
import com.zalbelio.whatsapp.status.downloader.adapter.StatusAdapter;
import com.zalbelio.whatsapp.status.downloader.storage.DimensionUtils;

/**
 * Statuses Activity
 */
public class StatusesActivity extends AppCompatActivity {

    /**
     * Created lazily by StatusesPagerAdapter.getItem and kept here so the permission result can
     * reach them. Each is null until the pager first asks for that page.
     */
    private StatusesPageFragment statusFragment, downloadedFragment;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Set in onCreateOptionsMenu. Until then both are null, which statusListener checks for.
     */
    private MenuItem hintItem, deleteItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages hold their presenters in fields only, so a restored page would come back bare
        // and unknown to this activity. None is restored: the pager builds both anew.
        super.onCreate(null);

        setContentView(R.layout.activity_statuses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's navigation arrow closes this screen.
                    finish();
                }
            });
        }

        this.viewPager = findViewById(R.id.view_pager);
        this.tabLayout = findViewById(R.id.tab_layout);

        // Tab order must match the pager positions: 0 is statuses and 1 is downloaded.
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.tab_title_status));
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.tab_title_downloaded));

        //创建ViewPager的adapter
        StatusesPagerAdapter pagerAdapter = new StatusesPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //让TabLayout和ViewPager建立联系
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    /**
     * Build the hint dialog text
     */
    private Editable buildEmptyHintText() {
        // The hint string must contain a '*', and the first one is covered by the icon. With no
        // '*', indexOf returns -1 and setSpan throws.
        String hint = getString(R.string.downloaded_empty_text);
        Editable editable = new SpannableStringBuilder(hint);
        int imageIndex = editable.toString().indexOf("*");

        // Construct the icon drawable
        Drawable drawable = getResources().getDrawable(R.drawable.download_white);
        // The bounds make the icon an 18dp square. An ImageSpan draws its drawable at the
        // drawable's bounds, which are all zero until set.
        int iconWidth = DimensionUtils.dpToPx(this, 18f);
        drawable.setBounds(0, 0, iconWidth, iconWidth);

        // The span covers only the star, from imageIndex to imageIndex + 1, and ALIGN_BOTTOM lines
        // the icon up with the bottom of the text line.
        editable.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM),
                imageIndex, imageIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return editable;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_statuses, menu);
        this.hintItem = menu.findItem(R.id.menu_hint);
        this.deleteItem = menu.findItem(R.id.menu_delete);
        // Hidden until statusListener reports a selection.
        deleteItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_hint) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_hint, null);
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .create();
            dialog.show();
            Window window = dialog.getWindow();
            // The window is sized to 314 by 321 dp, converted to pixels, after show().
            window.setLayout(DimensionUtils.dpToPx(this, 314), DimensionUtils.dpToPx(this, 321));

            view.findViewById(R.id.dialog_ok)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
            TextView textView = view.findViewById(R.id.dialog_text);
            textView.setText(buildEmptyHintText());

            return true;
        }
        // Items not handled here, such as menu_delete, go to the superclass and from there to the
        // pages' fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 5566 is the code the pages use when they request storage permission. Empty grantResults
        // counts as denied and changes nothing.
        if (requestCode == 5566) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls load(true) on the shared ModelManager, then removes the permission button
                // from pages that already exist. Pages created later check the permission
                // themselves in onCreateView.
                ModelManager.getInstance().load(true);
                if (this.statusFragment != null) {
                    this.statusFragment.hidePermissionButton();
                }
                if (this.downloadedFragment != null) {
                    this.downloadedFragment.hidePermissionButton();
                }
            }
        }
    }

    /**
     * Shared by both adapters. With a selection, the delete item replaces the hint item, and
     * without one the hint item comes back. Calls made before the menu exists are ignored.
     */
    private StatusAdapter.SelectionListener statusListener = new StatusAdapter.SelectionListener() {
        @Override
        public void onSelectionModeChanged(boolean hasSelection) {
            if (hintItem != null && deleteItem != null) {
                hintItem.setVisible(!hasSelection);
                deleteItem.setVisible(hasSelection);
            }
        }
    };

    /**
     * 状态页ViewPager适配器
     */
    public class StatusesPagerAdapter extends FragmentPagerAdapter {

        public StatusesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem(int) and to the two tabs added in
            // onCreate.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position's fragment is built once and stored in the activity field, so later
            // calls return the same instance. Adapter type 0 backs the status page and type 1 the
            // downloaded page.
            switch (position) {

                case 0:
                    if (statusFragment == null) {
                        statusFragment = StatusesPageFragment
                                .newInstance(new StatusAdapter(0,
                                        statusListener));
                    }
                    return statusFragment;
                case 1:
                    if (downloadedFragment == null) {
                        downloadedFragment = StatusesPageFragment
                                .newInstance(new StatusAdapter(1,
                                        statusListener));
                    }
                    return downloadedFragment;
            }
            return null;
        }

    }
}
