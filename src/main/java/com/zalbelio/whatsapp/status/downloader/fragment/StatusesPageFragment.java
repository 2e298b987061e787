/*
 * Shows the view for one StatusAdapter, which it holds as its presenter. The presenter is attached
 * in onStart, detached in onStop and unregistered in onDestroy. showProgress and showContent
 * switch the layout between a progress bar, an empty hint with the presenter's text and image, and
 * a two-column grid of the presenter's adapter. When storage write permission is missing, a button
 * requests it through the host activity. The delete menu item opens a bottom-sheet confirmation
 * that calls deleteSelected.
 */
package com.zalbelio.whatsapp.status.downloader.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.adapter.StatusAdapter;

/**
 * Statuses Fragment!
 */
public class StatusesPageFragment extends Fragment {

    private static final String TAG = "StatusesPageFragment";

    /**
     * Set only by newInstance and not saved in the arguments, so a fragment the system recreates
     * has no presenter and shows only the bare layout.
     */
    private StatusAdapter presenter;
    private ProgressBar progressBar;
    private TextView emptyHintView;
    private RecyclerView statusList;

    private Button permissionButton;

    public static StatusesPageFragment newInstance(StatusAdapter presenter) {
        StatusesPageFragment fragment = new StatusesPageFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    private void setPresenter(StatusAdapter presenter) {
        this.presenter = presenter;
    }

    /**
     * Called by the activity after permission is granted. It needs onCreateView to have run with a
     * presenter, because that is where the button is looked up.
     */
    public void hidePermissionButton() {
        this.permissionButton.setVisibility(View.GONE);
    }

    public void showContent(boolean isEmpty) {
        showProgress(false);
        if (isEmpty) {
            this.emptyHintView.setVisibility(View.VISIBLE);
            this.emptyHintView.setText(this.presenter.getEmptyText(getContext()));
            // The image goes in the top slot of the left, top, right, bottom drawables, so it
            // appears above the text.
            this.emptyHintView.setCompoundDrawablesWithIntrinsicBounds(
                    0, this.presenter.getEmptyImageRes(), 0, 0);

            this.statusList.setVisibility(View.GONE);
        } else {
            this.emptyHintView.setVisibility(View.GONE);

            this.statusList.setVisibility(View.VISIBLE);
            // Each call sets the adapter and a new two-column GridLayoutManager.
            this.statusList.setAdapter(this.presenter.getAdapter());
            this.statusList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        }
    }

    public void showProgress(boolean show) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // Passing false only hides the bar. The hint and list keep whatever visibility they had,
        // which is why showContent sets them itself.
        if (show) {
            this.emptyHintView.setVisibility(View.GONE);
            this.statusList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected for the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_statuses_page, container, false);

        // With no presenter, the view fields stay null and no permission check runs.
        if (this.presenter == null) {
            Log.e(TAG, "No presenter founded.");
            return root;
        }

        this.progressBar = root.findViewById(R.id.progress_bar);
        this.emptyHintView = root.findViewById(R.id.status_empty_hint);
        this.statusList = root.findViewById(R.id.recycler_statuses);

        this.permissionButton = root.findViewById(R.id.button_permission);
        this.permissionButton.setVisibility(View.GONE);
        int permission = android.support.v4.content.ContextCompat
                .checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = permission == PackageManager.PERMISSION_GRANTED;
        // Visible only while the permission is missing.
        this.permissionButton.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (!granted) {
            this.permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Because the request goes through the activity, the result arrives in the
                        // activity's onRequestPermissionsResult with code 5566, not in this
                        // fragment.
                        android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5566);
                    }
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.presenter != null) {
            this.presenter.unregister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_delete) {
            // Returning false leaves every other item to other handlers.
            return false;
        }

        final Dialog dialog = new android.support.design.widget.BottomSheetDialog(getContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_bottom_confirm_delete, null);
        View deleteView = view.findViewById(R.id.text_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StatusesPageFragment.this.presenter != null) {
                    // Deletion happens only when the user confirms. The sheet closes either way.
                    StatusesPageFragment.this.presenter.deleteSelected();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.presenter != null) {
            // Attach and detach follow the visible lifecycle, so the presenter holds this view
            // only between onStart and onStop.
            this.presenter.attachView(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.presenter != null) {
            this.presenter.detachView();
        }
    }
}
