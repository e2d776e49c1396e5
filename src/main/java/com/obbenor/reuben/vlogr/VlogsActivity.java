package com.obbenor.reuben.vlogr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

/**
 * Five parallel lists describe the vlogs, and index i in each refers to the same vlog. Every add
 * or remove must touch all five at the same position, or rows will show another vlog's data.
 */
public class VlogsActivity extends AppCompatActivity {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private RecyclerView.Adapter<VlogListAdapter.ViewHolder> mAdapter;
    private TextView message;
    private ArrayList<File> vlogMP4Files = new ArrayList<File>(); //list of video files
    private ArrayList<File> vlogthumbFiles = new ArrayList<File>(); //list of thumbnail files
    private ArrayList<String> vlogDurations = new ArrayList<String>(); //list of vlog durations
    private ArrayList<String> vlogDates = new ArrayList<String>(); //list of vlog dates
    private ArrayList<String> vlogSizes = new ArrayList<String>(); //list of vlog sizes
    /**
     * share and delete are one-shot modes set from the menu. The next tap on a row uses the mode
     * and clears it; if neither is set, the tap plays the video.
     */
    private boolean share = false;
    private boolean delete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.vlogs_activity);

        // Initialise Google Analytics
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are queued locally and sent every 1800 seconds, which is 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        setTitle(getResources().getString(R.string.vlogs_activity_title));
        //-> replace the action bar with the toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The calls below need the action bar that setSupportActionBar just installed.
        if (getSupportActionBar() == null)
            throw new AssertionError();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        //-> create Message TextView
        message = findViewById(R.id.message_tv);
        message.setText(R.string.no_vlog_msg);
        message.setVisibility(View.GONE);

        //-> create the Floating action button that starts RecordingsActivity
        FloatingActionButton newBtn = findViewById(R.id.record_video_button);
        newBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to recording activity
                Intent recordIntent = new Intent(VlogsActivity.this, RecordingsActivity.class);
                startActivity(recordIntent);
            }
        });

        //-> Load in video files/Setup folders
        String vlogsFolderName = getResources().getString(R.string.vlogsFolder);
        File vlogs_folder = new File(VideoData.getBaseDirFile(this).getAbsolutePath(), vlogsFolderName);
        // Make sure that the directory exists
        if (!vlogs_folder.exists()) {
            vlogs_folder.mkdirs();
        }
        String vidFolderName = getResources().getString(R.string.videoFolder);
        String thumbFolderName = getResources().getString(R.string.thumbnailFolder);
        File videos_folder = new File(vlogs_folder.getAbsolutePath(), vidFolderName);
        File thumbnails_folder = new File(vlogs_folder.getAbsolutePath(), thumbFolderName);
        // Make sure that the directory exists
        if (!videos_folder.exists()) {
            videos_folder.mkdirs();
        }
        if (!thumbnails_folder.exists()) {
            thumbnails_folder.mkdirs();
        }
        // Get all the files from a directory.
        vlogMP4Files = VideoData.getFiles(videos_folder);
        vlogthumbFiles = VideoData.getFiles(thumbnails_folder);
        // Durations, dates and sizes are derived from vlogMP4Files, so they follow its order.
        vlogDurations = VideoData.getDuration(vlogMP4Files);
        vlogDates = VideoData.getLastModDate(vlogMP4Files);
        vlogSizes = VideoData.getSize(vlogMP4Files);
        // Check if there are no files loaded
        if (vlogMP4Files.size() < 1) {
            message.setVisibility(View.VISIBLE);
        }

        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = "VlogsScreen";
        Log.i("VlogsActivity", "Setting screen name: " + name);
        tracker.setScreenName("Image~" + name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent that carries a newly recorded vlog changes the list. Its thumbnail path
        // is read from the thumb_path extra.
        if (intent.hasExtra("vlog_path")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Vlog Created")
                    .build());
            // Vlog created
            String vlogPath = intent.getStringExtra("vlog_path");
            String thumbPath = intent.getStringExtra("thumb_path");

            File vlogFile = new File(vlogPath);
            // The new vlog is appended to the end of all five lists.
            vlogthumbFiles.add(new File(thumbPath));
            vlogMP4Files.add(vlogFile);
            vlogDurations.add(VideoData.getDuration(vlogFile));
            vlogDates.add(VideoData.getVlogDate(vlogFile));
            vlogSizes.add(VideoData.getSize(vlogFile));
            itemAddedRecyclerView();
        }
    }

    /**
     * Triggers when a new video has been recorded.
     * Updates the vlog list.
     */
    private void itemAddedRecyclerView() {
        // Add to the recyclerView
        if (vlogMP4Files.size() > 0) {
            message.setVisibility(View.GONE);
        }
        // The new vlog was appended, so its row is the last one. For example, with 4 vlogs after
        // the add, position 3 is inserted.
        mAdapter.notifyItemInserted(vlogMP4Files.size() - 1);
    }

    /**
     * Initialises the Recycler view.
     */
    private void initRecyclerView() {
        // Recycler view stuff
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                // Share is checked first, so if both modes were set, the tap shares.
                if (share) {
                    // Each flag is cleared before acting, so one menu choice affects only one tap.
                    share = false;
                    share(position);
                }
                else if (delete) {
                    delete = false;
                    // Deletion waits for the dialog; a negative answer leaves the files and lists
                    // unchanged.
                    new MaterialDialog.Builder(VlogsActivity.this)
                            .title(R.string.vlog_swipe_dialog_title)
                            .content(R.string.vlog_swipe_dialog_content)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Remove that item
                                    itemRemovedRecyclerView(position);
                                }
                            })
                            .positiveText(R.string.dialog_positive)
                            .negativeText(R.string.dialog_negative)
                            .show();
                }
                else {
                    playVideoIntent(position);
                }
            }
        }));
        //-> add line dividers to recyclerView
        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, null);
        mRecyclerView.addItemDecoration(itemDecoration);
        //-> use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        mAdapter = new VlogListAdapter(vlogthumbFiles, vlogDurations, vlogDates, vlogSizes);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Removes item from the list related to the position.
     * Deletes the video and thumbnail files.
     * @param pos position of the vlog in the list
     */
    private void itemRemovedRecyclerView(int pos) {
        // Delete the files
        vlogMP4Files.get(pos).delete();
        vlogthumbFiles.get(pos).delete();
        // Delete from library
        vlogMP4Files.remove(pos);
        vlogthumbFiles.remove(pos);
        vlogDurations.remove(pos);
        vlogDates.remove(pos);
        vlogSizes.remove(pos);
        // Check if there are no files left.
        if (vlogMP4Files.size() < 1) {
            message.setVisibility(View.VISIBLE);
        }
        // Remove from recyclerView
        mAdapter.notifyItemRemoved(pos);
    }

    /**
     * Creates and fires up an intent to play the vlog provided.
     * Based on the position given.
     * @param pos position of the vlog in the list
     */
    private void playVideoIntent(int pos) {
        Uri videoURI = Uri.fromFile(vlogMP4Files.get(pos));
        Intent intent = new Intent(Intent.ACTION_VIEW, videoURI);
        // setDataAndType sets the URI and the MIME type together, so the viewer gets both.
        intent.setDataAndType(videoURI, "video/mp4");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vlogs_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String toast_msg = "";
        boolean returnSuper = false; // Check if we need to bubble up the action up the chain

        switch (item.getItemId()) {

            case R.id.action_delete:
                // With no vlogs, delete mode is not entered and nothing is shown.
                if (vlogMP4Files.size() >= 1) {
                    // Instruct the user to select an item on the RecyclerView
                    delete = true;
                    toast_msg = "Choose vlog to delete";
                    Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_share:

                // Unlike delete, an empty list here still gets a message.
                if (vlogMP4Files.size() >= 1) {
                    // Instruct the user to select an item on the RecyclerView
                    share = true;
                    toast_msg = getResources().getString(R.string.share_msg);
                    Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    toast_msg = getResources().getString(R.string.nothing_to_share_msg);
                    Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // Items not handled here go to the superclass, for example the home button.
                returnSuper = true;
                break;
        }

        if (returnSuper)
            return super.onOptionsItemSelected(item);

        // Returning true marks the item as handled.
        return true;
    }

    /**
     * Shows the share intent chooser for sharing a vlog to the user.
     * @param pos position of the vlog in the list
     */
    private void share(int pos) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/mp4");
        // A file URI pointing directly at the vlog is passed as the shared stream.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(vlogMP4Files.get(pos)));
        startActivity(Intent.createChooser(sharingIntent, "Share video via:"));
    }

}
