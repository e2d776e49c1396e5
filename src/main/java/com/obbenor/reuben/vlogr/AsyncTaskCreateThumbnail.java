/*
 * Writes a micro-size thumbnail of a video to a PNG file on a background thread. The caller passes
 * the video path first and the thumbnail path second, and any failure is printed rather than
 * reported back.
 */
package com.obbenor.reuben.vlogr;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes two string parameters, and has no progress type and no result.
 */
public class AsyncTaskCreateThumbnail extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        String videopath = params[0];
        String thumbpath = params[1];

        // If no thumbnail can be made, the bitmap is null and compress throws; the broad catch
        // below prints that exception as well.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videopath, MediaStore.Images.Thumbnails.MICRO_KIND);
        File thumbFile = new File(thumbpath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
