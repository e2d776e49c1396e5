/*
 * Binds four parallel lists to RecyclerView rows: a thumbnail decoded from its file, plus
 * duration, date and size text. Each position indexes all four lists, and the row count comes from
 * the dates list. A row whose index is missing from a shorter list, or whose entry is null, is
 * left unbound.
 */
package com.obbenor.reuben.vlogr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class VlogListAdapter extends RecyclerView.Adapter<VlogListAdapter.ViewHolder> {
    private ArrayList<File> thumbFiles = new ArrayList<>();
    private ArrayList<String> durations = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> sizes = new ArrayList<>();

    public VlogListAdapter(ArrayList<File> thumbFiles, ArrayList<String> durations, ArrayList<String> dates, ArrayList<String> sizes) {
        // The caller's lists are kept by reference, so later changes to them show once the adapter
        // is notified.
        this.thumbFiles = thumbFiles;
        this.durations = durations;
        this.dates = dates;
        this.sizes = sizes;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when a row view is inflated and reused each time the holder is rebound.
         */
        public final ImageView thumbnail_iv;
        public final TextView duration_tv;
        public final TextView date_tv;
        public final TextView file_size_tv;

        public ViewHolder(View v) {
            super(v);
            thumbnail_iv = v.findViewById(R.id.thumbnail_iv);
            duration_tv = v.findViewById(R.id.duration_tv);
            date_tv = v.findViewById(R.id.date_tv);
            file_size_tv = v.findViewById(R.id.file_size_tv);
        }
    }

    @Override
    public VlogListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VlogListAdapter.ViewHolder holder, int position) {
        try{
            // If any entry is null, none of the four views is updated, so a recycled holder keeps
            // its previous row's content.
            if (thumbFiles.get(position) != null && durations.get(position) != null && dates.get(position) != null && sizes.get(position) != null) {
                holder.thumbnail_iv.setImageBitmap(getThumbnail(thumbFiles.get(position)));
                holder.duration_tv.setText(durations.get(position));
                holder.date_tv.setText(dates.get(position));
                holder.file_size_tv.setText(sizes.get(position));
            }
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    private Bitmap getThumbnail(File file) {
        // Decodes the full PNG from disk on every bind; decodeFile returns null for a file it
        // cannot decode, which clears the image.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    public int getItemCount() {
        // Only the dates list sets the count, so the other lists must be at least this long for
        // every row to bind.
        return dates.size();
    }

}
