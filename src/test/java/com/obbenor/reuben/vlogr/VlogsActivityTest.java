/*
 * Fills the app's vlog folders with videos and thumbnails, starts VlogsActivity under Robolectric,
 * and checks its rows, its empty message, and what tapping a row does in play, share and delete
 * mode. Videos are files of set sizes whose durations are registered with ShadowMediaPlayer.
 * Thumbnails are PNGs whose width shows which vlog a row displays. The static helpers also serve
 * RecordingsActivityTest, and rows are read through the RecyclerView's layout manager after the
 * main looper is idled.
 */
package com.obbenor.reuben.vlogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VlogsActivityTest {

    /** A folder of the vlogs' folder, as VlogsActivity reads it. */
    static File folder(int name) {
        // The application context resolves the same base directory and folder names the app uses.
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(new File(VideoData.getBaseDirFile(context),
                context.getString(R.string.vlogsFolder)), context.getString(name));
        // Created so the helpers can write into it at once.
        folder.mkdirs();
        return folder;
    }

    /** A video of the given length in bytes and milliseconds, as a device knows it once saved. */
    static File saveVideo(String name, int bytes, int millis) throws IOException {
        File video = new File(folder(R.string.videoFolder), name + ".mp4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength(bytes);
        }
        // The duration is keyed by the file's Uri with no preparation delay, so a player that
        // opens this file reports millis.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(null, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return video;
    }

    /** A saved vlog: its video and a thumbnail whose width tells it apart. */
    static File saveVlog(String name, int bytes, int millis, int thumbWidth) throws IOException {
        File video = saveVideo(name, bytes, millis);
        // Every saved vlog gets this same modified time, so every row's date is the same.
        video.setLastModified(1_450_000_000_000L);
        try (FileOutputStream out = new FileOutputStream(new File(folder(R.string.thumbnailFolder), name + ".png"))) {
            // A PNG 4 pixels high; only its width matters to the tests.
            Bitmap.createBitmap(thumbWidth, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return video;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int position) {
        // Idling first applies pending adapter changes and layout; findViewByPosition returns null
        // for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static int rows(Activity activity) {
        // Counts from the adapter, so rows that are not laid out are still counted.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /** A single tap on the row at position, as a finger would give it. */
    private static void tap(Activity activity, int position) {
        View row = row(activity, position);
        // The row's centre in the list's coordinates, since a child's x and y are relative to its
        // parent.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View list = activity.findViewById(R.id.recycler_view);
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, with no movement and far short of a
        // long press, so a gesture detector reads a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listsEachSavedVlogInOneRow() throws IOException {
        // Saved in an order that is not the names' order.
        saveVlog("3000", 3 * 1024 * 1024, 3_725_000, 30);
        saveVlog("1000", 1536, 65_000, 10);
        saveVlog("2000", 2048, 9_000, 20);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the activity creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        VlogsActivity activity = Robolectric.setupActivity(VlogsActivity.class);

        // Each video's player is let go once its duration is read.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        assertEquals(View.GONE, activity.findViewById(R.id.message_tv).getVisibility());
        assertEquals(3, rows(activity));
        // Rows come in name order 1000, 2000, 3000. 65,000 ms shows 01:05, 9,000 ms shows 00:09,
        // and 3,725,000 ms, which is 62 min 5 s, shows 02:05. 1536 bytes is 1.5 kB and 3 × 1024 ×
        // 1024 bytes is 3 MB.
        String[][] expected = {{"01:05", "1.5 kB"}, {"00:09", "2 kB"}, {"02:05", "3 MB"}};
        for (int position = 0; position < 3; position++) {
            View row = row(activity, position);
            assertEquals(expected[position][0], text(row, R.id.duration_tv));
            assertEquals(VideoData.getLastModDate(new File(folder(R.string.videoFolder), "1000.mp4")),
                    text(row, R.id.date_tv));
            assertEquals(expected[position][1], text(row, R.id.file_size_tv));
            ImageView thumbnail = row.findViewById(R.id.thumbnail_iv);
            // Widths 10, 20 and 30 went to 1000, 2000 and 3000, so width 10 × (position + 1)
            // proves each row shows its own vlog's thumbnail.
            assertEquals(10 * (position + 1), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void aNewVlogThatCannotBePlayedStillJoinsTheList() throws IOException {
        ActivityController<VlogsActivity> vlogs = Robolectric.buildActivity(VlogsActivity.class).setup();
        // A recording stopped too soon: the file is there, but no player can open it.
        File video = new File(folder(R.string.videoFolder), "1000.mp4");
        // An empty file with no media info registered for it.
        video.createNewFile();

        // Delivered as a new intent to the running list, the way RecordingsActivity returns a
        // vlog.
        vlogs.newIntent(new Intent().putExtra("vlog_path", video.getPath())
                .putExtra("thumb_path", new File(folder(R.string.thumbnailFolder), "1000.png").getPath()));

        assertEquals(1, rows(vlogs.get()));
        // The unreadable duration shows as 00:00 and the row is kept.
        assertEquals("00:00", text(row(vlogs.get(), 0), R.id.duration_tv));
    }

    @Test
    public void withNoVlogsTheMessageShowsAndShareHasNothing() {
        VlogsActivity activity = Robolectric.setupActivity(VlogsActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_tv).getVisibility());
        assertEquals(0, rows(activity));
        // With an empty list, share only shows a toast and leaves share mode off.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(activity.getString(R.string.nothing_to_share_msg), ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "share"));
    }

    @Test
    public void tapPlaysThatRowsVideo() throws IOException {
        // Equal sizes and durations; only the names, and so the row order, differ, and position 1
        // is 2000.
        saveVlog("1000", 10, 1000, 4);
        File second = saveVlog("2000", 10, 1000, 4);
        VlogsActivity activity = Robolectric.setupActivity(VlogsActivity.class);

        tap(activity, 1);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(second), play.getData());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void shareThenTapSendsThatRowsVideo() throws IOException {
        saveVlog("1000", 10, 1000, 4);
        File second = saveVlog("2000", 10, 1000, 4);
        VlogsActivity activity = Robolectric.setupActivity(VlogsActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share toast confirms the mode is on before the tap.
        assertEquals(activity.getString(R.string.share_msg), ShadowToast.getTextOfLatestToast());
        tap(activity, 1);

        // The send intent comes wrapped in a chooser, and its stream is the tapped row's file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The mode lasts one tap: the next one plays.
        tap(activity, 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void deleteAndAnswer(Activity activity, int position, DialogAction answer) {
        // Delete mode is turned on from the menu, then the tap picks the row and opens the
        // confirmation dialog.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        tap(activity, position);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Pressing the dialog's button runs its callback at once.
        dialog.getActionButton(answer).performClick();
    }

    @Test
    public void deleteAsksThenRemovesThatRowsFiles() throws IOException {
        File first = saveVlog("1000", 10, 1000, 10);
        File second = saveVlog("2000", 10, 2000, 20);
        File firstThumb = new File(folder(R.string.thumbnailFolder), "1000.png");
        VlogsActivity activity = Robolectric.setupActivity(VlogsActivity.class);

        // NEGATIVE keeps both files and the row.
        deleteAndAnswer(activity, 0, DialogAction.NEGATIVE);
        assertTrue(first.exists() && firstThumb.exists());
        assertEquals(2, rows(activity));

        deleteAndAnswer(activity, 0, DialogAction.POSITIVE);
        assertFalse(first.exists() || firstThumb.exists());
        assertTrue(second.exists());
        assertEquals(1, rows(activity));
        // The remaining row is 2000's: 2000 ms shows 00:02.
        assertEquals("00:02", text(row(activity, 0), R.id.duration_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.message_tv).getVisibility());

        // Deleting the last vlog empties the list and brings the message back.
        deleteAndAnswer(activity, 0, DialogAction.POSITIVE);
        assertEquals(0, rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_tv).getVisibility());
        // No tap in delete mode started a player.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
