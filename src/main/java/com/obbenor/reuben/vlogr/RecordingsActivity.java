/*
 * The mode's label and camera id go to shared preferences before CameraActivity starts. The video
 * and thumbnail files are fixed then and kept in fields until the result comes back. On RESULT_OK
 * a thumbnail task runs, and only its onPostExecute returns to the list with both paths. Any other
 * result deletes the video.
 */
package com.obbenor.reuben.vlogr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * Lets the user pick one of the four recording modes and records a vlog in it with
 * CameraActivity. A recorded vlog gets its thumbnail and is handed to the running VlogsActivity;
 * a cancelled one leaves no file.
 */
public class RecordingsActivity extends Activity {
    /**
     * Set in choose and read in onActivityResult; both stay null until a mode has been picked.
     */
    private File videoFile;
    private File thumbFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings_activity);
    }

    /**
     * Called by each mode button. Stores its label and the id of the camera that faces that way
     * (-1 when there is none), then records to a new file in the Videos folder.
     */
    public void choose(View modeButton) {
        String recordingOri = ((Button) modeButton).getText().toString();
        // Only the two back labels ask for the back camera; any other label, both front ones
        // included, asks for a front camera.
        int facing = recordingOri.equals(getString(R.string.landscape_back))
                || recordingOri.equals(getString(R.string.portrait_back))
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int cameraID = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first camera with the wanted facing, so with two back cameras the
        // lower id wins; if none matches, cameraID stays -1 and is stored as -1.
        for (int id = 0; id < Camera.getNumberOfCameras() && cameraID < 0; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                cameraID = id;
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later reader in this process sees the new values straight away.
        getSharedPreferences(getString(R.string.shared_pref_name), MODE_PRIVATE).edit()
                .putString(getString(R.string.recording_ori_name), recordingOri)
                .putInt(getString(R.string.cam_id_name), cameraID)
                .apply();

        File vlogsFolder = new File(VideoData.getBaseDirFile(this), getString(R.string.vlogsFolder));
        videoFile = new File(new File(vlogsFolder, getString(R.string.videoFolder)),
                VideoData.newVideoFileName(".mp4"));
        // The thumbnail takes the video's title plus .png, so a video and its thumbnail pair by
        // name across the two sibling folders.
        thumbFile = new File(new File(vlogsFolder, getString(R.string.thumbnailFolder)),
                VideoData.getTitle(videoFile) + ".png");
        Intent recordIntent = new Intent(this, CameraActivity.class);
        recordIntent.putExtra("path", videoFile.getAbsolutePath());
        // Request code 0 is the only request this activity makes, so onActivityResult does not
        // check it.
        startActivityForResult(recordIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result but RESULT_OK, back included, discards whatever was written; delete on a
        // missing file just returns false.
        if (resultCode != RESULT_OK) {
            videoFile.delete();
            return;
        }
        // The thumbnail is made off the main thread from the video path into the thumbnail path,
        // in that argument order; the list is told only after it is done.
        new AsyncTaskCreateThumbnail() {
            @Override
            protected void onPostExecute(Void result) {
                // The running list lies under this activity: it takes the vlog in onNewIntent.
                Intent vlogsIntent = new Intent(RecordingsActivity.this, VlogsActivity.class);
                // CLEAR_TOP removes the activities above the running list, this one among them.
                vlogsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                vlogsIntent.putExtra("vlog_path", videoFile.getAbsolutePath());
                vlogsIntent.putExtra("thumb_path", thumbFile.getAbsolutePath());
                startActivity(vlogsIntent);
                finish();
            }
        }.execute(videoFile.getAbsolutePath(), thumbFile.getAbsolutePath());
    }
}
