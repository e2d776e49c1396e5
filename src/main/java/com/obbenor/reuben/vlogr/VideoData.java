/*
 * Static helpers that turn video and thumbnail files into strings for the list: sizes, durations,
 * dates and titles. They also choose the storage directory, name new files and write thumbnails.
 * Each list helper works file by file in input order. The duration and date list versions skip
 * missing files, and the duration version also skips files it cannot open, so those lists can come
 * out shorter than their input.
 */
package com.obbenor.reuben.vlogr;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

class VideoData {

    // Returns the files in the given directory, by name, so that a video and its thumbnail of
    // the same name stand at the same index in their two folders' lists.
    public static ArrayList<File> getFiles(File parentFile) {
        // The directory must exist and be listable, since the listing goes straight into sort.
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentFile.listFiles();
        // Files sort by pathname, so names made of timestamps with the same number of digits come
        // out oldest first.
        Arrays.sort(files);
        Collections.addAll(inFiles, files);
        return inFiles;
    }

    /**
     * Scales each size by powers of 1024 and keeps at most one decimal place. For example, 1,536
     * bytes gives log ratio 1.06, which is group 1 and "1.5 kB". 5,242,880 bytes gives 2.23, which
     * is group 2 and "5 MB". An empty or missing file gives "0 MB".
     */
    public static ArrayList<String> getSize(ArrayList<File> files) {
        ArrayList<String> sizes = new ArrayList<>();
        DecimalFormat DecFormat = new DecimalFormat("#,##0.#");

        for (File file : files) {
            long size = file.length();
            if (size <= 0) {
                sizes.add("0 MB");
                continue;
            }
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            sizes.add(DecFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups]);
        }
        return sizes;
    }

    public static String getSize(File file) {
        String size;
        long bytes = file.length();
        if (bytes <= 0) {
            size =  "0 MB";
        } else {
            DecimalFormat DecFormat = new DecimalFormat("#,##0.#");
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            // The whole part of log base 1024 picks the unit; for example, 2,000,000 bytes gives
            // 2.09, which is 2, and "1.9 MB".
            int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
            size = DecFormat.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
        return size;
    }

    /**
     * Formats the duration as mm:ss with minutes taken mod 60, so hours drop out. For example
     * 3,725,000 ms (1 h 2 min 5 s) gives "02:05". A file MediaPlayer cannot open gives "00:00".
     */
    public static String getDuration(File file) {
        Uri fileURI = Uri.fromFile(file);
        MediaPlayer mp = MediaPlayer.create(null, fileURI);
        int duration = 0;
        if (mp != null) {
            duration = mp.getDuration();
            mp.reset();
            mp.release();
        }

        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * An unopenable file makes create return null, so getDuration throws NullPointerException and
     * that file adds no entry. The result's indices can then drift from those of the other lists.
     */
    public static ArrayList<String> getDuration(ArrayList<File> files) {
        ArrayList<String> times = new ArrayList<>();
        Uri fileURI;
        MediaPlayer mp = null;
        for (File file : files) {
            if (file.exists()) {
                fileURI = Uri.fromFile(file);
                mp = MediaPlayer.create(null, fileURI);
                try {
                    int duration = mp.getDuration();
                    String str = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
                    times.add(str);
                } catch (NullPointerException e) {
                    // Ignore: MediaPlayer.create returns null for files it cannot open
                }
                if (mp != null) {
                    mp.reset();
                    mp.release();
                }
            }
        }
        return times;
    }

    public static ArrayList<String> getLastModDate(ArrayList<File> files) {
        ArrayList<String> dates = new ArrayList<>();
        for (File file : files) {
            if (file.exists()) {
                // Full weekday, day, full month name, and 12-hour time with an AM/PM marker, in
                // the default locale.
                SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM hh:mm a");
                String date = df.format(file.lastModified());
                dates.add(date);
            }
        }
        return dates;
    }

    public static String getLastModDate(File file) {
        SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM hh:mm a");
        return df.format(file.lastModified());
    }

    public static String getVlogDate(File file) {
        // Same pattern as getLastModDate but with two spaces before the time.
        SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM  hh:mm a");
        return df.format(file.lastModified());
    }

    public static void setLastModDate(File file, long date) {
        file.setLastModified(date);
    }

    public static ArrayList<String> getTitles(ArrayList<File> files) {
        ArrayList<String> titles = new ArrayList<>();
        for (File file : files) {
            // Removes every ".mp4" in the name and turns underscores into spaces; for example
            // "my_trip.mp4" becomes "my trip".
            String title = file.getName().replace(".mp4", "").replace("_", " ");
            titles.add(title);
        }
        return titles;
    }

    public static String getTitle(File file) {
        // Unlike getTitles, this keeps underscores.
        return file.getName().replace(".mp4", "");
    }

    /**
     * Prefers the app's own folder on external storage when that storage is mounted. It falls back
     * to internal app storage when storage is not mounted or when getExternalFilesDir returns
     * null.
     */
    public static File getBaseDirFile(Context context) {
        File baseDirFile;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            baseDirFile = context.getExternalFilesDir(null);

            if (baseDirFile == null) {
                baseDirFile = context.getFilesDir();
            }
        } else {
            // Load another directory, probably local memory
            baseDirFile = context.getFilesDir();
        }
        return baseDirFile;
    }

    public static String newVideoFileName(String extension) {
        // The name is the current millisecond timestamp plus the extension, so two calls in the same
        // millisecond give the same name.
        return System.currentTimeMillis() + extension;
    }

    /**
     * Does the same work as AsyncTaskCreateThumbnail but on the calling thread, which waits until
     * the PNG has been written.
     */
    public static void createThumbnail(String videopath, String savepath){
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videopath, MediaStore.Images.Thumbnails.MICRO_KIND);
        File thumbFile = new File(savepath);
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
    }
}
