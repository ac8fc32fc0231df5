/*
 * Asks for storage read access, runs a VideoScanTask once it is held, and takes the album list
 * back in onTaskResult. The activity owns the albums list and hands it out through getAlbums, so
 * every MainVideoListFragment reads the same data, and a RefreshEvent on the EventBus tells shown
 * lists to redraw. The fragment container holds the album list at the root, and an album pushed on
 * the back stack above it. Back and the up arrow both leave an album through leaveAlbum, and the
 * back-stack listener resets the action bar once the stack is empty.
 */
package com.ixrebex.xvideoplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cdfsw.crdgd.R;
import com.ixrebex.xvideoplayer.browser.WebActivity;
import com.ixrebex.xvideoplayer.event.RefreshEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: scans the media store for videos and shows them as an album list, with one
 * album's videos on top of it.
 */
public class MainActivity extends AppCompatActivity implements ContentResolverProvider,
        MainVideoListFragment.AlbumListener {
    /**
     * Sent with the permission request and checked in onRequestPermissionsResult, so results for
     * other requests are ignored here.
     */
    private static final int REQUEST_STORAGE = 1;

    @BindView(R.id.mainProgressBar)
    ProgressBar mMainProgressBar;
    @BindView(R.id.tryAgainBtn)
    Button mTryAgainBtn;
    @BindView(R.id.emptyView)
    LinearLayout mEmptyView;

    /**
     * Created once in onCreate with this activity; scan and leaveAlbum both start it with the
     * argument false.
     */
    VideoScanTask loader;
    /**
     * Refilled in place by every scan; the lists' adapters hold this same list.
     */
    private final List<VideoAlbumData> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        loader = new VideoScanTask(this);
        // Try again asks for the permission again, and its answer arrives in
        // onRequestPermissionsResult like the first one.
        mTryAgainBtn.setOnClickListener(v -> requestStoragePermission());
        // An empty back stack means the album list is showing again, so the up arrow is hidden and
        // the title goes back to the app name.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setTitle(R.string.app_name);
            }
        });

        // A grant kept from an earlier run scans at once; otherwise the scan waits for the user's
        // answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            scan();
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // An interrupted request can return empty result arrays, which count as a denial here. On
        // denial the spinner is hidden and the empty view with its Try again button is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        } else {
            mMainProgressBar.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void scan() {
        // The spinner stays visible until onTaskResult hides it.
        mEmptyView.setVisibility(View.GONE);
        mMainProgressBar.setVisibility(View.VISIBLE);
        loader.execute(false);
    }

    /**
     * Back from another screen, such as the player: the shown list redraws which video plays.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        EventBus.getDefault().post(new RefreshEvent());
    }

    @Override
    public void onTaskResult(List<VideoAlbumData> result) {
        mMainProgressBar.setVisibility(View.GONE);
        // A null result leaves the list empty, so the album list shows no rows rather than
        // failing.
        albums.clear();
        if (result != null) {
            albums.addAll(result);
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // A list fragment is already showing on a later scan: it is refreshed in place, its swipe
        // spinner is stopped and other lists get a RefreshEvent. The first result instead puts the
        // album list into the still empty container.
        if (current instanceof MainVideoListFragment) {
            EventBus.getDefault().post(new RefreshEvent());
            MainVideoListFragment fragment = (MainVideoListFragment) current;
            fragment.refresh();
            fragment.swipeRefreshLayout.setRefreshing(false);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, MainVideoListFragment.newInstance(1, null, -1))
                    .commit();
        }
    }

    @Override
    public List<VideoAlbumData> getAlbums() {
        // Returns the live list, so callers see every later refill.
        return albums;
    }

    @Override
    public void onAlbumSelected(String albumName, int position) {
        // Kept on the back stack so that back or up pops to the album list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, MainVideoListFragment.newInstance(2, albumName, position))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Back from an album to the album list; rescans when files of the album were deleted.
     */
    private void leaveAlbum() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Read before popBackStack, while the album's fragment is still the current one.
        boolean deleted = current instanceof MainVideoListFragment
                && ((MainVideoListFragment) current).hasDeleted();
        getSupportFragmentManager().popBackStack();
        if (deleted) {
            loader.execute(false);
        }
    }

    @Override
    public void onBackPressed() {
        // With an album open, back goes through leaveAlbum so deletions trigger a rescan; at the
        // root it falls to the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            leaveAlbum();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow leaves an album the same way back does.
            case android.R.id.home:
                leaveAlbum();
                return true;
            case R.id.privacy_policy:
                startActivity(new Intent(this, WebActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
