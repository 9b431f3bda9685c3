/*
 * Binds a RecyclerView to a list of push ids: the item count follows that list's size, and each
 * position serves as both its item id and its view type, so no two rows share a view type.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ChatFeedAdapter extends RecyclerView.Adapter<ChatFeedAdapter.ChatFeedViewHolder>{

    Context context;
    /**
     * The list is kept by reference; the adapter owns no copy.
     */
    ArrayList<String>pushId;

    public ChatFeedAdapter(Context context,ArrayList<String>pushId)
    {
        this.context = context;
        this.pushId = pushId;
    }

    @Override
    public int getItemCount() {
        return pushId.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public ChatFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatFeedViewHolder holder, int position) {

    }

    public class ChatFeedViewHolder extends RecyclerView.ViewHolder
    {
        public ChatFeedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
