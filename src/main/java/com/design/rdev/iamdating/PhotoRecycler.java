/*
 * Shows the current user's uploaded photos in a RecyclerView, each with its upload time. Every
 * photo except the main one also gets buttons to make it main or delete it. The main photo is
 * found by comparing each photo's URL with the one saved in the preferences file named by
 * R.string.profile_data. The lists urls and keys run parallel to photosHelpers by position. A
 * click reads the row position from the button tag and uses it to pick the URL to store, or the
 * storage file and photo_urls entry to delete.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

public class PhotoRecycler extends RecyclerView.Adapter <PhotoRecycler.PhotoViewHolder> {

    Context context;
    private ArrayList<PhotosHelper> photosHelpers;
    private ArrayList<String> urls;
    private ArrayList<String> keys;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    FirebaseStorage firebaseStorage;
    StorageReference storageReference;
    DatabaseReference userRef, searchRef, photosRef;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public PhotoRecycler(Context context, ArrayList<PhotosHelper> photosHelpers,
                         ArrayList<String> urls, ArrayList<String> keys) {

        this.context = context;
        this.photosHelpers = photosHelpers;
        this.urls = urls;
        this.keys = keys;
        preferences = context.getSharedPreferences(context.getString(R.string.profile_data), Context.MODE_PRIVATE);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;

    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list, parent, false);
        return new PhotoViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, final int position) {

        String upload_date = "Uploaded on: " +  photosHelpers.get(position).getUpload_time_stamp();

        holder.tv_upload_date.setText(upload_date);
        Glide.with(context).load(photosHelpers.get(position).getPhoto_url()).into(holder.photo);
        // The buttons carry the bound position as their tag, and onClick reads it back to index
        // urls and keys. Those lists must therefore stay in the same order as photosHelpers.
        holder.btn_make_primary.setTag(position);
        holder.btn_delete.setTag(position);

        // A missing preference defaults to the empty string, so no row counts as main until a main
        // URL is stored. For example, if the stored URL equals row 2's photo_url, row 2 hides both
        // buttons and shows tv_main.
        if (preferences.getString(context.getString(R.string.pref_photo_url), "").equals(photosHelpers.get(position).getPhoto_url())){

            holder.btn_delete.setVisibility(View.GONE);
            holder.btn_make_primary.setVisibility(View.GONE);
            holder.tv_main.setVisibility(View.VISIBLE);

        } else {

            holder.btn_delete.setVisibility(View.VISIBLE);
            holder.btn_make_primary.setVisibility(View.VISIBLE);
            holder.tv_main.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return photosHelpers.size();
    }

    public void swap(ArrayList<PhotosHelper> dataList) {
        // The diff is computed before photosHelpers is cleared, because RecyclerUpdater compares
        // the old contents with the new. dataList must not be the same object as photosHelpers, or
        // the clear would empty it before addAll.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new RecyclerUpdater(photosHelpers, dataList));
        photosHelpers.clear();
        photosHelpers.addAll(dataList);
        result.dispatchUpdatesTo(PhotoRecycler.this);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView photo;
        Button btn_make_primary, btn_delete;
        TextView tv_upload_date, tv_main;

        @Override
        public void onClick(View view) {

            final int position = (int) view.getTag();

            // A copy is passed, as swap requires, so the list keeps the same photos. This runs
            // before either action, and both actions still use the position as it was when the row
            // was bound.
            swap(new ArrayList<>(photosHelpers));

            mDatabase = FirebaseDatabase.getInstance();
            mAuth = FirebaseAuth.getInstance();
            current_user = mAuth.getCurrentUser();

            // All three database paths sit under the signed-in user's UID, so getCurrentUser must
            // return a user here.
            userRef = mDatabase.getReference().child("user_profiles").child(current_user.getUid());
            searchRef = mDatabase.getReference().child("search").child(current_user.getUid());
            photosRef = mDatabase.getReference().child("photo_urls").child(current_user.getUid()).child(keys.get(position));
            firebaseStorage = FirebaseStorage.getInstance();
            // getReferenceFromUrl turns the stored download URL back into the file in Firebase
            // Storage, which the delete branch needs.
            storageReference = firebaseStorage.getReferenceFromUrl(urls.get(position));

            if (view == btn_make_primary) {

                Log.e("The position is ", String.valueOf(position));

                // The same URL is written to both the profile record and the search record. It is
                // then saved locally, so onBindViewHolder marks it as main on the next bind.
                userRef.child("photo_url").setValue(urls.get(position));
                searchRef.child("photo_url").setValue(urls.get(position));

                editor = preferences.edit();
                editor.putString(context.getString(R.string.pref_photo_url), urls.get(position));
                editor.apply();

                Intent intent = new Intent(context, UserScreen.class);
                context.startActivity(intent);

            }

            if (view == btn_delete){

                // The storage file and its photo_urls entry are removed independently, and neither
                // result is awaited. This adapter's lists keep the row until they are replaced
                // through swap.
                storageReference.delete();
                photosRef.removeValue();

                Toast.makeText(context, "Delete button pressed for position: " + String.valueOf(position), Toast.LENGTH_LONG).show();

            }

        }

        public PhotoViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.iv_photo);
            tv_upload_date = itemView.findViewById(R.id.tv_upload_date);
            tv_main = itemView.findViewById(R.id.tv_main);
            btn_make_primary = itemView.findViewById(R.id.btn_make_primary);
            btn_delete = itemView.findViewById(R.id.btn_delete);

            // The tv_main text is set once per holder, and onBindViewHolder only toggles its
            // visibility.
            tv_main.setText(context.getString(R.string.set_as_main));

            btn_make_primary.setOnClickListener(this);
            btn_delete.setOnClickListener(this);

        }

    }
}
