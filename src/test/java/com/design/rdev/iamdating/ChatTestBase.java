package com.design.rdev.iamdating;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.design.rdev.iamdating.Utils.Registration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/** The chat area's way in: users who reached the hub, the lobby, the rooms, and what they show. */
abstract class ChatTestBase extends AppTestBase {

    /**
     * A verified user signed in on a device of their own: their profile, and the profile cache
     * LandingScreen keeps in profile_data once it has loaded it. Returns the uid.
     */
    protected String chatUser(String email, String nickname, String gender, int age, boolean vip) {
        String uid = signedIn(email);
        Registration chatProfile = profile(uid, nickname, gender, age, true, vip, 0, 51.5, -0.1);
        prefs(R.string.chat_profile_data).edit().clear().commit();
        prefs(R.string.profile_data).edit().clear().commit();
        cacheProfile(chatProfile);
        return uid;
    }

    /** The chat lobby, as LandingScreen.toChat opens it. */
    protected static Chat lobby() {
        Chat lobby = Robolectric.buildActivity(Chat.class).setup().get();
        idle();
        return lobby;
    }

    /** Presses the entrance the lobby shows; returns the rooms screen it opens, or null. */
    protected static ActivityController<ChatActivity> pressEntrance(Chat lobby) {
        View vip = lobby.findViewById(R.id.cl_vip_entrance);
        View entrance = vip.getVisibility() == View.VISIBLE ? vip : lobby.findViewById(R.id.cl_basic_entrance);
        ((ViewGroup) entrance).getChildAt(0).performClick();
        idle();
        Intent next = shadowOf(lobby).getNextStartedActivity();
        if (next == null) return null;
        ActivityController<ChatActivity> rooms = Robolectric.buildActivity(ChatActivity.class, next).setup();
        idle();
        return rooms;
    }

    /** From the lobby into the rooms, pressing Enter there. */
    protected static ActivityController<ChatActivity> inTheRooms() {
        ActivityController<ChatActivity> rooms = pressEntrance(lobby());
        rooms.get().findViewById(R.id.btn_enter_chat).performClick();
        idle();
        return rooms;
    }

    /** The rows the room's feed shows: "name: text" for a user, "IamBOT: text" for the bot. */
    protected static List<String> shownFeed(ChatActivity rooms) {
        RecyclerView feed = rooms.findViewById(R.id.rv_chat_feed);
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1080, 4000);
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < feed.getChildCount(); i++) {
            View row = feed.getChildAt(i);
            boolean bot = row.findViewById(R.id.cl_bot_user_feed_bg).getVisibility() == View.VISIBLE;
            rows.add(bot ? text(row, R.id.tv_bot_name) + ": " + text(row, R.id.tv_bot_text)
                    : text(row, R.id.tv_nickname) + ": " + text(row, R.id.tv_text));
        }
        return rows;
    }

    /** The texts of a room's feed in the database, oldest first. */
    @SuppressWarnings("unchecked")
    protected List<String> storedFeed(String room) {
        List<String> texts = new ArrayList<>();
        Object feed = read(room + "/feed");
        if (feed != null) {
            for (Object message : new TreeMap<>((Map<String, Object>) feed).values()) {
                texts.add((String) ((Map<String, Object>) message).get("text"));
            }
        }
        return texts;
    }
}
