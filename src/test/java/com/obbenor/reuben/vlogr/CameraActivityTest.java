/*
 * Tests CameraActivity under Robolectric. RecordingsActivityTest.camera picks a mode and starts
 * the activity with the intent it produced; the tests then tap the capture button and read private
 * fields by name to check the recorder's state, the orientation hint, the timer, the result and
 * the preview. The shadow below records hints in a static field, so each test resets it first and
 * reads it after a tap. The field names recorder, mCamera and mOrientationListener must match
 * CameraActivity's, or the reflective reads fail.
 */
package com.obbenor.reuben.vlogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowHintedMediaRecorder.class)
public class CameraActivityTest {

    /** Keeps the orientation hint, which Robolectric's MediaRecorder drops. */
    @Implements(MediaRecorder.class)
    public static class ShadowHintedMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static because a shadow exists per recorder instance, and the tests read the hint
         * without a handle on that shadow.
         */
        static int hint;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }
    }

    @Before
    public void registerDevice() {
        // Reuses the two-camera setup from RecordingsActivityTest; JUnit runs that @Before only
        // for its own class, hence the direct call.
        new RecordingsActivityTest().registerDevice();
        // -1 is no valid hint, so a tap that sets none fails the check instead of seeing the
        // previous test's value.
        ShadowHintedMediaRecorder.hint = -1;
    }

    private static void tap(Activity camera) {
        camera.findViewById(R.id.button_capture).performClick();
        // Idling runs whatever the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapRecordsAndTimesUntilTheSecondTapFinishesOk() {
        CameraActivity camera = RecordingsActivityTest.camera(R.string.portrait_back).get();

        tap(camera);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Portrait with the back camera gives 90.
        assertEquals(90, ShadowHintedMediaRecorder.hint);
        Chronometer timer = camera.findViewById(R.id.chronometer);
        // Robolectric leaves every window gone: show the timer's as a phone would.
        timer.dispatchWindowVisibilityChanged(View.VISIBLE);
        // 3.5 s of looper time gives the chronometer's once-a-second ticks three whole seconds, so
        // it shows 00:03.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("00:03", timer.getText().toString());

        // The second tap ends the take: the recorder is released and the activity finishes with
        // RESULT_OK.
        tap(camera);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void eachModeGivesItsOrientationHint() {
        CameraActivity camera = RecordingsActivityTest.camera(R.string.portrait_front).get();
        tap(camera);
        // Portrait with the front camera gives 270.
        assertEquals(270, ShadowHintedMediaRecorder.hint);

        // Landscape follows the sensor: past 180 degrees records at 0, else at 180.
        int[][] sensor = {{270, 0}, {90, 180}};
        for (int[] degrees : sensor) {
            // A fresh activity for each reading, so each tap is that activity's first and starts a
            // recording.
            camera = RecordingsActivityTest.camera(R.string.landscape_back).get();
            OrientationEventListener listener = ReflectionHelpers.getField(camera, "mOrientationListener");
            // The listener is fed the reading directly instead of waiting on a sensor.
            listener.onOrientationChanged(degrees[0]);
            tap(camera);
            assertEquals(degrees[1], ShadowHintedMediaRecorder.hint);
        }
    }

    @Test
    public void leavingWhileRecordingSavesTheRecording() {
        ActivityController<CameraActivity> controller = RecordingsActivityTest.camera(R.string.portrait_back);
        tap(controller.get());
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");

        // Pausing during a take must stop and keep the recording, not cancel it.
        controller.pause();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backFinishesCancelled() {
        CameraActivity camera = RecordingsActivityTest.camera(R.string.portrait_back).get();

        camera.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void previewShowsTheCameraInTheSurfaceUntilPaused() {
        ActivityController<CameraActivity> controller = RecordingsActivityTest.camera(R.string.portrait_back);
        Camera device = ReflectionHelpers.getField(controller.get(), "mCamera");
        SurfaceView surfaceView = controller.get().findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surfaceView.getHolder();

        // The fake holder does not announce its surface; calling surfaceCreated on every
        // registered callback plays the window's part.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(device).getPreviewDisplay());
        assertTrue(shadowOf(device).isPreviewing());

        // Pausing must stop the preview on the same camera object.
        controller.pause();
        assertFalse(shadowOf(device).isPreviewing());
    }
}
