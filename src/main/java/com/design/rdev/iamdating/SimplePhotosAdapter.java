/*
 * Shows a list of photo records as images in a RecyclerView, one row per PhotosHelper entry. Each
 * row is inflated from simple_photo_layout, its ImageView is looked up once in the holder, and on
 * every bind Glide loads that entry's photo URL into it.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SimplePhotosAdapter extends RecyclerView.Adapter<SimplePhotosAdapter.SimpleViewHolder> {

    private Context mContext;
    private ArrayList<PhotosHelper> photos = new ArrayList<>();

    public SimplePhotosAdapter(Context context, ArrayList<PhotosHelper> photos){
        this.mContext = context;
        // The caller's list replaces the empty default by reference, so later edits to it appear
        // only after a notify call on this adapter.
        this.photos = photos;
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_photo;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            // The view is found once per holder and reused each time the holder is recycled for
            // another position.
            iv_photo = itemView.findViewById(R.id.iv_photo_image);
        }
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.simple_photo_layout, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, final int position) {
        // Glide replaces any earlier request on the same ImageView, so a recycled row does not
        // keep loading the photo of its previous position.
        Glide
                .with(mContext)
                .load(photos.get(position).getPhoto_url())
                .into(holder.iv_photo);
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list at call time.
        return photos.size();
    }

}
