/*
 * Shows a camera preview and records a single video with MediaRecorder, using one button that
 * starts recording on the first tap and stops it on the next. The camera is opened in onResume and
 * released in onPause. Starting and stopping run in AsyncTasks, and the busy flag makes the click
 * handler ignore taps until the start task has posted back. The orientation chosen in
 * initOrientation is read by the start task as the recorder's orientation hint. The analytics
 * tracker is built in onCreate and sends a screen view on each resume.
 */
package com.obbenor.reuben.vlogr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

/**
 * Records one video to the path given in the "path" extra, using the camera ID and orientation
 * stored in shared preferences. It finishes with RESULT_OK after a stop or when left while
 * recording, and with RESULT_CANCELED on back or when prepare fails.
 */
public class CameraActivity extends Activity {
    /**
     * Static, so each onCreate replaces the instance that earlier activities created.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private Preview preview;
    private Camera mCamera = null;
    /**
     * True from startPreview in onResume until onPause stops the preview.
     */
    private boolean inPreview = false;
    /**
     * Read from preferences with -1 as the value when the key is missing.
     */
    private int cameraID;
    private String outputPath;
    /**
     * Set on the UI thread as soon as a tap is handled, not when the recorder actually starts, so
     * the next tap takes the stop branch.
     */
    private boolean recording = false;
    /**
     * Created by the start task and released by the stop task; the stop task does not set it back
     * to null.
     */
    private MediaRecorder recorder;
    /**
     * True from a start tap until the start task's onPostExecute; the click handler does nothing
     * while it is set.
     */
    private Boolean busy = false;
    private Chronometer recTimer;
    private OrientationEventListener mOrientationListener;
    /**
     * Degrees handed to setOrientationHint: 90 or 270 in portrait, and 0 or 180 in landscape,
     * updated live by the sensor listener.
     */
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_preview);

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched on the device and dispatched every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // The preview view is added to the layout filling its parent, and gets its camera only in
        // onResume.
        preview = new Preview(this, findViewById(R.id.surface_view));
        preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(R.id.layout)).addView(preview);
        // Keeps the display on for as long as the preview is visible, including while recording.
        preview.setKeepScreenOn(true);
        recTimer = findViewById(R.id.chronometer);

        // Get Intent extras and camera ID
        SharedPreferences camPrefs = this.getSharedPreferences(
                getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        // The target file path comes from the caller; the recorder writes there as the output
        // file.
        outputPath = this.getIntent().getStringExtra("path");
        cameraID = camPrefs.getInt(getResources()
                .getString(R.string.cam_id_name), -1);

        // Must run after the preferences exist. In landscape it enables the sensor listener that
        // keeps orientation up to date before any recording starts.
        initOrientation();

        final ImageView btn_background = findViewById(R.id.button_background);
        final ImageButton recordBtn = findViewById(R.id.button_capture);

        // In landscape the button and timer are turned a further 90 degrees from their layout
        // rotation.
        if(isLandscape()){
            recordBtn.setRotation(recordBtn.getRotation() + 90);
            recTimer.setRotation(recTimer.getRotation() + 90);
        }

        recordBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!busy) {
                            if (!recording) {
                                // Set before the task is launched, so a second tap that arrives
                                // before the recorder is ready is ignored.
                                busy = true;
                                recordBtn.setImageResource(R.drawable.stop_xxxhdpi);
                                btn_background.setBackgroundColor(getResources().getColor(R.color.ColorPrimaryDark));
                                new AsyncTaskStartRecord().execute();
                                recording = true;

                            } else {
                                btn_background.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
                                // Stops the sensor so that orientation no longer changes once
                                // recording is over.
                                if (mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
                                    mOrientationListener.disable();
                                }
                                // The stop task finishes the activity, so the button is disabled
                                // to prevent a further tap from starting another round.
                                recordBtn.setClickable(false);
                                new AsyncTaskStopRecord().execute();
                                recording = false;
                            }
                        }
                    }
                }
        );
    }

    public void initOrientation() {
        SharedPreferences camPrefs = this.getSharedPreferences(
                getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        // Set Orientation: Landscape -> using sensor; Portrait
        String recordingOri = camPrefs.getString(getResources()
                .getString(R.string.recording_ori_name), null);

        String toast_msg = null;
        // Landscape follows the sensor, while portrait gets a fixed angle from the preference.
        if (isLandscape()) {

            mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int degrees) {
                    // Specify only 2 orientations for Landscape
                    // => Filter out the other two not supported
                    if (degrees > 180) {
                        // The listener's reading is folded onto two hints. For example, a reading
                        // of 270 gives 0 and a reading of 90 gives 180. A reading of -1, which the
                        // listener reports when the device lies flat, also gives 180.
                        orientation = 0;
                    } else {
                        orientation = 180;
                    }
                }
            };
            toast_msg = getResources().getString(R.string.hint_landscape);

            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        } else {
            // The preference must have been set before this activity starts. In portrait, a value
            // that matches neither portrait entry leaves orientation at 0 and toast_msg null.
            assert recordingOri != null;
            if (recordingOri.equals(getResources()
                    .getString(R.string.portrait_back))) {
                orientation = 90;
                toast_msg = getResources().getString(R.string.hint_portrait);
            } else if (recordingOri.equals(getResources()
                    .getString(R.string.portrait_front))) {
                orientation = 270;
                toast_msg = getResources().getString(R.string.hint_portrait);
            }
        }
        // Shows a short centred hint for the chosen orientation.
        Toast toast = Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads the preference again on each call and returns true only for the two landscape values;
     * the preference must be set, since equals is called on it.
     */
    private boolean isLandscape() {
        boolean isLand = false;

        SharedPreferences camPrefs = this.getSharedPreferences(
                getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        // Read the chosen recording orientation
        String recordingOri = camPrefs.getString(getResources()
                .getString(R.string.recording_ori_name), null);

        assert recordingOri != null;
        if (recordingOri.equals(getResources()
                .getString(R.string.landscape_back)) ||
                recordingOri.equals(getResources()
                        .getString(R.string.landscape_front))) {
            isLand = true;
        }
        return isLand;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera is opened on every resume and released on every pause, so it is held only
        // while the activity is in front.
        mCamera = Camera.open(cameraID);
        mCamera.startPreview();
        inPreview = true;
        // The preview receives the camera after startPreview has been called.
        preview.setCamera(mCamera);

        String name = "CameraPreviewScreen";
        Log.i(CameraActivity.class.getSimpleName(), "Setting screen name: " + name);
        // Screen names are sent with the "Image~" prefix.
        tracker.setScreenName("Image~" + name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        // A recording still running when the user leaves is stopped and handed on as a stop tap
        // would, here and now, before the camera it records from is released.
        if (!busy && recording && recorder != null) {
            // Calling doInBackground directly runs the stop on the UI thread straight away,
            // skipping onPreExecute. It has to finish before the release below, because it calls
            // lock on the camera and also sets RESULT_OK and calls finish.
            new AsyncTaskStopRecord().doInBackground();
        }

        if (inPreview) {
            mCamera.stopPreview();
            preview.setCamera(null);
        }

        // Runs on every pause, whether or not the preview was started.
        mCamera.release();
        mCamera = null;
        inPreview = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // However the activity closes, the sensor is let go.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
            mOrientationListener.disable();
        }
        // Back always reports RESULT_CANCELED and finishes, whether or not a recording is under
        // way.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Configures and starts the MediaRecorder off the UI thread. The order of the setter calls
     * follows what MediaRecorder requires.
     */
    private class AsyncTaskStartRecord extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The camera must be unlocked before MediaRecorder.setCamera so that the recorder can
            // use it.
            mCamera.unlock();

            recorder = new MediaRecorder();
            recorder.setCamera(mCamera);
            // The hint is read from orientation at this moment, so later sensor changes do not
            // affect this recording.
            recorder.setOrientationHint(orientation);

            // Both sources must be set before setProfile, which then fills in the output format,
            // encoders, frame size and bitrate from the high-quality profile of this camera.
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setProfile(CamcorderProfile
                    .get(cameraID, CamcorderProfile.QUALITY_HIGH));

            // The output file has to be set before prepare.
            recorder.setOutputFile(outputPath);

            try {
                recorder.prepare();
            } catch (IOException exception) {
                final String toast_msg = "Failed to start recording.";
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), toast_msg, Toast.LENGTH_LONG).show();
                    }
                });
                // The recorder hands the camera back. finish is called from the worker thread.
                // The activity closes with RESULT_CANCELED and no recording is started.
                recorder.release();
                recorder = null;
                // Takes the camera back into this process after the recorder is released.
                mCamera.lock();
                setResult(RESULT_CANCELED);
                finish();
                return null;
            }
            recorder.start();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread even after the prepare failure path, and re-enables the click
            // handler.
            busy = false;

            // Sets the timer base to now, so the display counts from 00:00.
            recTimer.setBase(SystemClock.elapsedRealtime());
            recTimer.start();
        }
    }

    private class AsyncTaskStopRecord extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the timer freezes at the tapped
            // time.
            recTimer.stop();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (recorder != null) {
                try {
                    // stop throws a RuntimeException when too little was recorded. It is swallowed
                    // so the recorder is still released and the activity still finishes.
                    recorder.stop();
                } catch (RuntimeException e) {
                } finally {
                    // The recorder is reset and then released, in this order, whether or not stop
                    // succeeded.
                    recorder.reset();
                    recorder.release();
                }
            }
            // The camera has to be locked back before onPause releases it.
            mCamera.lock();
            // RESULT_OK is set even when stop threw, so the caller gets whatever was written to
            // the output path.
            setResult(RESULT_OK);
            finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
