/*
 * Tests RecordingsActivity's side of recording: each mode's stored label and camera id, the path
 * handed to CameraActivity, and what becomes of the file when a take ends with OK or is cancelled.
 * registerDevice gives Robolectric a two-camera phone and also serves CameraActivityTest. The
 * shared helpers choose and camera press a mode button by its label and carry the resulting intent
 * into a running CameraActivity. Paths are compared with VlogsActivityTest.folder, which builds
 * the same folders the app uses.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    /** What a phone with a back camera (0) and a front camera (1) knows; tasks run as started. */
    @Before
    public void registerDevice() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera also gets a high-quality camcorder profile, so a recorder set up for
            // that camera id finds one.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 3, 30, 640, 480, 4, 1, 8000, 1));
        }
        // Background work runs inline, but onPostExecute is still posted to the main looper, so
        // tests idle it after starting a task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the mode button labelled mode; returns the intent that starts CameraActivity. */
    static Intent choose(Activity recordings, int mode) {
        // The content's first child must be a ViewGroup whose children are all Buttons; any other
        // child breaks the cast.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) recordings.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Every button with the label is clicked; the loop does not stop at the first match.
            if (button.getText().toString().equals(recordings.getString(mode))) {
                button.performClick();
            }
        }
        // Null when no label matched, since nothing was started.
        return shadowOf(recordings).getNextStartedActivity();
    }

    /** Picks mode in RecordingsActivity and starts the CameraActivity that it asks for. */
    static ActivityController<CameraActivity> camera(int mode) {
        // setupActivity brings RecordingsActivity to resumed; the intent it started carries the
        // path extra that CameraActivity records to.
        Intent record = choose(Robolectric.setupActivity(RecordingsActivity.class), mode);
        // The controller is returned instead of the activity so callers can pause it.
        return Robolectric.buildActivity(CameraActivity.class, record).setup();
    }

    @Test
    public void eachModeStoresItsLabelAndCameraAndRecordsInTheVideosFolder() {
        RecordingsActivity recordings = Robolectric.setupActivity(RecordingsActivity.class);
        SharedPreferences prefs = recordings.getSharedPreferences(
                recordings.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        // Expected ids follow registerDevice: back labels find camera 0, front labels camera 1.
        int[][] modes = {{R.string.landscape_back, 0}, {R.string.landscape_front, 1},
                {R.string.portrait_back, 0}, {R.string.portrait_front, 1}};
        for (int[] mode : modes) {
            // One activity serves all four picks; each pick overwrites the stored values.
            Intent record = choose(recordings, mode[0]);

            assertEquals(recordings.getString(mode[0]),
                    prefs.getString(recordings.getString(R.string.recording_ori_name), null));
            assertEquals(mode[1], prefs.getInt(recordings.getString(R.string.cam_id_name), -1));
            assertEquals(CameraActivity.class.getName(), record.getComponent().getClassName());
            File video = new File(record.getStringExtra("path"));
            assertEquals(VlogsActivityTest.folder(R.string.videoFolder), video.getParentFile());
            assertTrue(video.getName().endsWith(".mp4"));
        }
    }

    @Test
    public void recordedVlogJoinsTheRunningList() throws IOException {
        // The list is already running, as the one RecordingsActivity returns to.
        ActivityController<VlogsActivity> vlogs = Robolectric.buildActivity(VlogsActivity.class).setup();
        RecordingsActivity recordings = Robolectric.setupActivity(RecordingsActivity.class);
        Intent record = choose(recordings, R.string.portrait_back);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record).setup().get();
        // The first click starts the take; the idle lets it settle before the second click ends it
        // with RESULT_OK.
        camera.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.button_capture).performClick();
        // What the phone wrote and knows of the new video.
        String path = record.getStringExtra("path");
        // Writes a 2048-byte file, named by the recorded path's title, into the videos folder and
        // registers a 5000 ms duration for the media player.
        File video = VlogsActivityTest.saveVideo(VideoData.getTitle(new File(path)), 2048, 5000);
        // The retriever gets the duration, a 64 by 64 size and a frame at 2,500,000 µs, half of
        // 5000 ms, so a thumbnail can be drawn from this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addFrame(path, 2_500_000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

        // Hands CameraActivity's own result code back as the answer to the started intent.
        shadowOf(recordings).receiveResult(record, shadowOf(camera).getResultCode(), null);
        // Idling delivers the thumbnail task's onPostExecute, which starts the list and finishes
        // this activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = shadowOf(recordings).getNextStartedActivity();
        assertTrue(recordings.isFinishing());
        File thumb = new File(back.getStringExtra("thumb_path"));
        assertEquals(new File(VlogsActivityTest.folder(R.string.thumbnailFolder), VideoData.getTitle(video) + ".png"), thumb);
        // A non-empty file shows the frame was written.
        assertTrue(thumb.length() > 0);
        // The list receives the intent as a running activity would receive it again.
        vlogs.newIntent(back);
        VlogsActivity list = vlogs.get();
        assertEquals(View.GONE, list.findViewById(R.id.message_tv).getVisibility());
        assertEquals(1, VlogsActivityTest.rows(list));
        View row = VlogsActivityTest.row(list, 0);
        // 5000 ms shows as 00:05.
        assertEquals("00:05", VlogsActivityTest.text(row, R.id.duration_tv));
        assertEquals(VideoData.getVlogDate(video), VlogsActivityTest.text(row, R.id.date_tv));
        // 2048 bytes is exactly 2 × 1024, so the size reads 2 kB.
        assertEquals("2 kB", VlogsActivityTest.text(row, R.id.file_size_tv));
    }

    @Test
    public void cancelledRecordingLeavesNoFile() throws IOException {
        RecordingsActivity recordings = Robolectric.setupActivity(RecordingsActivity.class);
        Intent record = choose(recordings, R.string.landscape_front);
        File video = new File(record.getStringExtra("path"));
        // A partly written file at the path, as a take cut short would leave.
        video.getParentFile().mkdirs();
        video.createNewFile();

        shadowOf(recordings).receiveResult(record, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.exists());
        // A cancelled take starts nothing: no thumbnail task and no return to the list.
        assertNull(shadowOf(recordings).getNextStartedActivity());
    }
}
