/*
 * Feeds a list widget with one row per user ID in onlineUserIds, each showing a gender icon and a
 * nickname. getView inflates a fresh row and hands its views to getUser. getUser reads that user's
 * record under chat_users_data once and fills the row when the read returns, so rows appear first
 * and fill in asynchronously. The ID list is kept by reference, so changes the caller makes to it
 * show after the adapter is told to refresh.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.MainChatHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class OnlineUsersList extends BaseAdapter{

    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    DatabaseReference chat_users = firebaseDatabase.getReference().child("chat_users_data");
    ArrayList<String> onlineUserIds;
    Context context;

    public OnlineUsersList(ArrayList<String> onlineUserIds, Context context){

        this.onlineUserIds = onlineUserIds;
        this.context = context;

    }

    @Override
    public int getCount() {
        return onlineUserIds.size();
    }

    @Override
    public Object getItem(int position) {
        return onlineUserIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so rows cannot be told apart by ID.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // The recycled view argument is ignored and a new row is inflated on every call, so each
        // scroll that rebinds a row also starts a new database read.
        view = LayoutInflater.from(context).inflate(R.layout.chat_users_online, viewGroup, false);
        final CircleImageView iv_female_icon = view.findViewById(R.id.iv_female_icon);
        final CircleImageView iv_male_icon = view.findViewById(R.id.iv_male_icon);
        final TextView tv_nickname = view.findViewById(R.id.tv_nickname);
        getUser(position, iv_female_icon, iv_male_icon, tv_nickname);

        return view;
    }

    private void getUser(final int position, final CircleImageView iv_female_icon, final CircleImageView iv_male_icon, final TextView tv_nickname) {

        // Read once for each row getView makes.
        chat_users.child(onlineUserIds.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                MainChatHelper mainChatHelper = dataSnapshot.getValue(MainChatHelper.class);
                // A missing record maps to null, and the row is left as inflated, with no nickname
                // set.
                if (mainChatHelper == null) {
                    return;
                }
                String gender = mainChatHelper.getGender();
                String nickname = mainChatHelper.getNickname();

                // Any gender other than exactly "Female" or "Male" leaves both icons as the layout
                // sets them.
                if (gender.equals("Female")){

                    iv_female_icon.setVisibility(View.VISIBLE);
                    iv_male_icon.setVisibility(View.INVISIBLE);

                } else if(gender.equals("Male")){

                    iv_female_icon.setVisibility(View.INVISIBLE);
                    iv_male_icon.setVisibility(View.VISIBLE);

                }

                tv_nickname.setText(nickname);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
}
