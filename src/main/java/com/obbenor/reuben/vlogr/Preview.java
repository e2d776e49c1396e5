/*
 * Links a camera's preview to a surface whose lifetime it does not control. The constructor
 * registers this object as the holder's callback. Both setCamera and surfaceCreated lead to
 * startPreview, which acts only when a camera and a live surface are both present, so either may
 * arrive first.
 */
package com.obbenor.reuben.vlogr;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera's frames on the given SurfaceView: once its surface exists and a camera is
 * set, the camera previews into the surface's holder. setCamera(null) and the surface's end stop
 * the preview.
 */
public class Preview extends View implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private Camera camera;
    /**
     * Set and cleared only by the surface callbacks; startPreview checks it so the camera is never
     * pointed at a surface that is gone.
     */
    private boolean surfaceExists = false;

    public Preview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        // The old camera is stopped before the swap so it is not left previewing; it is not
        // released here, so releasing it is up to the caller.
        if (this.camera != null) {
            this.camera.stopPreview();
        }
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceExists) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed attachment is only logged: the preview stays dark and no exception reaches
            // the caller.
            Log.e(Preview.class.getSimpleName(), "Cannot show the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceExists = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceExists = false;
        // The camera reference is kept after the surface goes, so a later surfaceCreated restarts
        // the preview on it without another setCamera.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
