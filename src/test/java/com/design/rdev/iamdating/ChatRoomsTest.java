/*
 * Tests the chat rooms screen: entering and leaving, the counter at chat_user_online/value, the
 * bot's join and leave messages, room switching, the topic, the online list, and that a destroyed
 * screen stops reacting. Users sign in one after another on one device, so screens built earlier
 * stay alive and are checked after later users act. shownFeed reads the rendered rows, and
 * storedFeed reads the database texts in key order.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ChatRoomsTest extends ChatTestBase {

    private static final String ANN_JOINED = "IamBOT: Ann_chat has joined the chat";
    private static final String BOB_JOINED = "IamBOT: Bob_chat has joined the chat";

    /** Back to the lobby: the screen finishes and goes away. */
    private static void leave(ActivityController<ChatActivity> rooms) {
        // The back press finishes the screen, and the controller then takes it to destroy so its
        // leave handling runs.
        rooms.get().onBackPressed();
        rooms.pause().stop().destroy();
        idle();
    }

    @Test
    public void twoUsersEnterSwitchRoomsTalkSetTheTopicSeeWhoIsOnlineAndLeave() {
        chatUser("ann@example.com", "Ann", "Female", 30, true);
        ChatActivity annRooms = inTheRooms().get();
        // Ann, who is VIP, sets the topic. For Bob, who is not, the button is gone.
        annRooms.findViewById(R.id.btn_topic_change).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_topic_editor)).setText("Be nice");
        editor.findViewById(R.id.btn_complete_edit).performClick();
        idle();

        String bobUid = chatUser("bob@example.com", "Bob", "Male", 25, false);
        Chat lobby = lobby();
        lobby.findViewById(R.id.btn_change_style).performClick();
        ((Spinner) lobby.findViewById(R.id.color_spinner)).setSelection(2);
        ((Spinner) lobby.findViewById(R.id.bg_spinner)).setSelection(4);
        ((Spinner) lobby.findViewById(R.id.text_color_spinner)).setSelection(3);
        // Spinner positions 2, 4 and 3 give the red, blue and green asserted on Bob's message row
        // below.
        idle();
        ActivityController<ChatActivity> rooms = pressEntrance(lobby);
        ChatActivity bob = rooms.get();
        assertEquals(View.GONE, bob.findViewById(R.id.btn_topic_change).getVisibility());
        bob.findViewById(R.id.btn_enter_chat).performClick();
        idle();

        // Both users have entered, so the counter reads 2. Bob's feed shows both join messages,
        // but each gender corner stored only its own member's join.
        assertEquals(2L, read("chat_user_online/value"));
        assertEquals("Be nice", text(bob.getWindow().getDecorView(), R.id.tv_topic_text));
        assertEquals(Arrays.asList(ANN_JOINED, BOB_JOINED), shownFeed(bob));
        assertEquals(Collections.singletonList("Bob_chat has joined the chat"), storedFeed("men_corner_chat"));
        assertEquals(Collections.singletonList("Ann_chat has joined the chat"), storedFeed("ladies_chat"));

        // Bob switches to the petrolheads room, so "Vroom" stays out of the country room's stored
        // feed.
        bob.findViewById(R.id.btn_petrolHeads_active).performClick();
        ((EditText) bob.findViewById(R.id.et_text)).setText("Vroom");
        bob.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(Arrays.asList(ANN_JOINED, BOB_JOINED, "Bob_chat: Vroom"), shownFeed(bob));
        RecyclerView feed = bob.findViewById(R.id.rv_chat_feed);
        // Row 2 is Bob's message after the two bot rows, and its colours come from his lobby
        // style.
        TextView nickname = feed.getChildAt(2).findViewById(R.id.tv_nickname);
        assertEquals(Color.rgb(229, 57, 53), nickname.getCurrentTextColor());
        assertEquals(Color.rgb(30, 136, 229), ((ColorDrawable) nickname.getBackground()).getColor());
        assertEquals(Color.rgb(67, 160, 71), ((TextView) feed.getChildAt(2).findViewById(R.id.tv_text)).getCurrentTextColor());
        assertFalse(storedFeed("chat/Country").contains("Vroom"));

        bob.findViewById(R.id.btn_user_list_active).performClick();
        assertEquals(View.VISIBLE, bob.findViewById(R.id.cl_user_list).getVisibility());
        ListView online = bob.findViewById(R.id.list_of_users);
        List<String> names = new ArrayList<>();
        // Each row is built and idled so its data fills in. The visible gender icon picks the
        // suffix, and the names are sorted so list order does not matter.
        for (int i = 0; i < online.getAdapter().getCount(); i++) {
            View row = online.getAdapter().getView(i, null, online);
            idle();
            boolean male = row.findViewById(R.id.iv_male_icon).getVisibility() == View.VISIBLE;
            boolean female = row.findViewById(R.id.iv_female_icon).getVisibility() == View.VISIBLE;
            names.add(text(row, R.id.tv_nickname) + (male ? " (male)" : female ? " (female)" : ""));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("Ann_chat (female)", "Bob_chat (male)"), names);

        leave(rooms);
        // After Bob leaves, the counter falls from 2 to 1 and the leave message goes to the
        // country room and his corner.
        assertEquals(1L, read("chat_user_online/value"));
        assertEquals("Bob_chat has left the chat", last(storedFeed("chat/Country")));
        assertEquals("Bob_chat has left the chat", last(storedFeed("men_corner_chat")));
        assertNull(read("chat_users_online/" + bobUid));
    }

    @Test
    public void aMessageInTheRoomLeftBehindDoesNotPullTheScreenBack() {
        // Bob waits in the petrolheads room while Ann sends "Hello" elsewhere. His feed must keep
        // only the two joins.
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        ChatActivity bob = inTheRooms().get();
        bob.findViewById(R.id.btn_petrolHeads_active).performClick();
        idle();

        chatUser("ann@example.com", "Ann", "Female", 30, false);
        ChatActivity ann = inTheRooms().get();
        ((EditText) ann.findViewById(R.id.et_text)).setText("Hello");
        ann.findViewById(R.id.btn_send).performClick();
        idle();

        assertEquals(Arrays.asList(BOB_JOINED, ANN_JOINED), shownFeed(bob));
    }

    @Test
    public void leavingWithoutEnteringCountsNoLeave() {
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        ActivityController<ChatActivity> rooms = pressEntrance(lobby());

        // Bob never pressed Enter, so leaving must leave the counter at 0 and post nothing.
        leave(rooms);

        assertEquals(0L, read("chat_user_online/value"));
        assertEquals(Collections.emptyList(), storedFeed("chat/Country"));
    }

    @Test
    public void usersEnteringAndLeavingAtOnceAreAllCountedEvenWithNoCounterYet() {
        // With the counter node removed, two enters and then two destroys, each pair idled once,
        // must give 2 and then 0, so no concurrent update may be lost.
        db.child("chat_user_online").removeValue();
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        ActivityController<ChatActivity> bob = pressEntrance(lobby());
        chatUser("ann@example.com", "Ann", "Female", 30, false);
        ActivityController<ChatActivity> ann = pressEntrance(lobby());

        bob.get().findViewById(R.id.btn_enter_chat).performClick();
        ann.get().findViewById(R.id.btn_enter_chat).performClick();
        idle();
        assertEquals(2L, read("chat_user_online/value"));

        bob.pause().stop().destroy();
        ann.pause().stop().destroy();
        idle();
        assertEquals(0L, read("chat_user_online/value"));
    }

    @Test
    public void theOnlineListDropsWhoLeftAndAScreenThatIsGoneStopsListening() {
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        ActivityController<ChatActivity> bob = inTheRooms();
        chatUser("ann@example.com", "Ann", "Female", 30, false);
        ActivityController<ChatActivity> ann = inTheRooms();
        ListView online = bob.get().findViewById(R.id.list_of_users);
        // Bob's list counts both users and drops to 1 after Ann leaves. Once Bob's screen is gone,
        // Cat's entry must not reach its onlineUserIds.
        assertEquals(2, online.getAdapter().getCount());

        leave(ann);
        assertEquals(1, online.getAdapter().getCount());

        leave(bob);
        String cat = chatUser("cat@example.com", "Cat", "Female", 40, false);
        inTheRooms();
        assertFalse(bob.get().onlineUserIds.contains(cat));
    }

    @Test
    public void aUserWhoseChatProfileIsGoneStillShowsInTheFeedAndTheOnlineList() {
        String bobUid = chatUser("bob@example.com", "Bob", "Male", 25, false);
        inTheRooms();
        // Bob's chat profile is deleted while he is still in. Ann must still see his join message
        // and two online rows.
        db.child("chat_users_data/" + bobUid).removeValue();

        chatUser("ann@example.com", "Ann", "Female", 30, false);
        ChatActivity ann = inTheRooms().get();

        assertEquals(Arrays.asList(BOB_JOINED, ANN_JOINED), shownFeed(ann));
        ListView online = ann.findViewById(R.id.list_of_users);
        for (int i = 0; i < online.getAdapter().getCount(); i++) {
            online.getAdapter().getView(i, null, online);
        }
        idle();
        assertEquals(2, online.getAdapter().getCount());
    }

    @Test
    public void rowsOfAScreenThatIsGoneAreNotRewrittenWhenTheSenderChanges() {
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        ActivityController<ChatActivity> bob = inTheRooms();
        String annUid = chatUser("ann@example.com", "Ann", "Female", 30, false);
        ChatActivity ann = inTheRooms().get();
        ((EditText) ann.findViewById(R.id.et_text)).setText("Hi");
        ann.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("Ann_chat: Hi", last(shownFeed(bob.get())));
        RecyclerView feed = bob.get().findViewById(R.id.rv_chat_feed);
        TextView feedName = feed.getChildAt(feed.getChildCount() - 1).findViewById(R.id.tv_nickname);
        ListView online = bob.get().findViewById(R.id.list_of_users);
        // Ann's row is the last position in Bob's list. feedName and annRow are kept to check
        // after Bob's screen is gone.
        View annRow = online.getAdapter().getView(online.getAdapter().getCount() - 1, null, online);
        idle();
        assertEquals("Ann_chat", text(annRow, R.id.tv_nickname));

        leave(bob);
        // Renaming Ann after Bob left must not reach his rows, which both still read Ann_chat.
        db.child("chat_users_data/" + annUid + "/nickname").setValue("Annie");
        idle();

        assertEquals("Ann_chat", feedName.getText().toString());
        assertEquals("Ann_chat", text(annRow, R.id.tv_nickname));
    }

    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }
}
