/*
 * Exercises the conversation screen against the database from both users' sides. Opening a chat
 * marks the latest incoming message read and sets the reader's reading flag. Sending adds a row to
 * the screen and writes copies under both users' message trees; while the recipient is not
 * reading, it also writes a notification, a per-conversation count and an unread total for them.
 * Every test starts from the two profiles twoUsers creates. Other tests check that blank input
 * writes nothing, that status changes do not duplicate rows, and that a destroyed screen stops
 * following the other user.
 */
package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs every test on one fixed screen width, height and density, so the list rows the assertions
 * read by child index are laid out the same way each time.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationTest extends MessagingTestBase {

    private String ann, bob;
    private Registration annP, bobP;

    /**
     * Runs before each test; the two profiles get the same arguments apart from name, gender and
     * age, so only the messages differ between the users.
     */
    @Before
    public void twoUsers() {
        ann = signedIn("ann@example.com");
        annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        bob = signedIn("bob@example.com");
        bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
    }

    /**
     * Walks the children in their stored key order and keeps the last one, so it returns the
     * newest pushed message; a path with no children leaves last null, and the getValue call then
     * throws a NullPointerException.
     */
    private ConversationHelper last(String path) {
        DataSnapshot last = null;
        for (DataSnapshot message : snapshot(path).getChildren()) {
            last = message;
        }
        return last.getValue(ConversationHelper.class);
    }

    @Test
    public void bothSidesShowOpeningMarksReadAndSendingReachesTheOtherInbox() {
        write("bob@example.com", bobP, annP, "Hi Ann");
        as("ann@example.com", annP);
        ActivityController<ConversationView> screen = conversation(bob, "Bob");
        // Only opening the screen has happened at this point, so the read flag on the message and
        // reading true under user_msg_activity both come from opening.
        assertTrue(last("messages/" + ann + "/" + bob).isRead());
        assertEquals(true, read("user_msg_activity/" + ann + "/" + bob + "/reading"));

        // After sending, the list holds the earlier incoming message and the new one: row 0 shows
        // the other user's text in the interactor bubble, row 1 the own text in the owner bubble,
        // and each row hides the bubble it does not use.
        send(screen.get(), "Hi Bob");
        RecyclerView rows = screen.get().findViewById(R.id.rv_conversation);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Hi Ann", text(rows.getChildAt(0), R.id.tv_interactor_bubble));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.tv_owner_bubble).getVisibility());
        assertEquals("Hi Bob", text(rows.getChildAt(1), R.id.tv_owner_bubble));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tv_interactor_bubble).getVisibility());

        // The sender's copy names the other user in conv_with, while the recipient's copy records
        // the sender's uid in own_id.
        ConversationHelper mine = last("messages/" + ann + "/" + bob);
        assertEquals("Hi Bob", mine.getText());
        assertEquals("Bob", mine.getConv_with());
        ConversationHelper theirs = last("messages/" + bob + "/" + ann);
        assertEquals("Hi Bob", theirs.getText());
        assertEquals(ann, theirs.getOwn_id());

        // Bob was not reading, so the send also left a notification carrying the text, the
        // sender's messaging token and uid, and raised both of his counters from absent to 1.
        NotificationsObject notice = snapshot("message_notifications/" + bob).getValue(NotificationsObject.class);
        assertEquals("Hi Bob", notice.getMessage());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), notice.getToken());
        assertEquals(ann, notice.getUid());
        assertEquals(1, (int) snapshot("user_msg_activity/" + bob + "/" + ann + "/msg_count").getValue(Integer.class));
        assertEquals(1, (int) snapshot("user_values/" + bob + "/unread_messages_count").getValue(Integer.class));

        // Pausing the screen clears the reading flag that opening set.
        screen.pause();
        idle();
        assertEquals(false, read("user_msg_activity/" + ann + "/" + bob + "/reading"));
        screen.stop().destroy();

        // Bob's inbox then shows the sender's nickname, the last text and the count of 1 checked
        // above.
        View row = inbox(bobP, "bob@example.com").getChildAt(0);
        assertEquals("Ann", text(row, R.id.tv_nickname));
        assertEquals("Hi Bob", text(row, R.id.tv_message));
        assertEquals("1 not read messages", text(row, R.id.tv_count));
    }

    @Test
    public void anEmptyMessageSendsNothing() {
        as("ann@example.com", annP);
        ConversationView screen = conversation(bob, "Bob").get();

        // The empty tap and the whitespace-only send are covered by one assertion: no messages
        // node exists at all afterwards.
        tap(screen.findViewById(R.id.btn_send));
        send(screen, "   ");

        assertFalse(snapshot("messages").exists());
    }

    @Test
    public void whileTheOtherReadsTheChatSendingWritesNoNotificationOrCount() {
        // Bob opens the chat with Ann first and stays on it, so he counts as reading when Ann
        // sends.
        as("bob@example.com", bobP);
        conversation(ann, "Ann");
        as("ann@example.com", annP);
        ConversationView screen = conversation(bob, "Bob").get();

        send(screen, "Are you there?");

        // The message still reaches Bob's tree exactly once, but none of the notification, count
        // or unread-total writes happen.
        assertEquals(1, snapshot("messages/" + bob + "/" + ann).getChildrenCount());
        assertFalse(snapshot("message_notifications/" + bob + "/message").exists());
        assertFalse(snapshot("user_msg_activity/" + bob + "/" + ann + "/msg_count").exists());
        assertFalse(snapshot("user_values/" + bob).exists());
    }

    @Test
    public void theOtherUsersStatusChangesDoNotRepeatTheMessages() {
        write("bob@example.com", bobP, annP, "One");
        write("bob@example.com", bobP, annP, "Two");
        as("ann@example.com", annP);
        ConversationView screen = conversation(bob, "Bob").get();

        // Two status changes on the other user's profile must not deliver the two listed messages
        // again; the count stays 2.
        db.child("user_profiles").child(bob).child("status").setValue(true);
        idle();
        db.child("user_profiles").child(bob).child("status").setValue(false);
        idle();

        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_conversation)).getAdapter().getItemCount());
    }

    @Test
    public void theOtherUsersNoticeStaysUnreadAndALeftChatFollowsNothing() {
        as("ann@example.com", annP);
        ActivityController<ConversationView> screen = conversation(bob, "Bob");
        send(screen.get(), "Hi Bob");
        // The notice written for Bob carries read "no".
        assertEquals("no", read("message_notifications/" + bob + "/read"));
        // From here the screen is destroyed, so every later write tests what it no longer reacts
        // to.
        screen.pause().stop().destroy();
        idle();

        write("bob@example.com", bobP, annP, "Hi Ann");

        // With no screen open, Bob's new message arrives unread and Ann's notice keeps read "no".
        assertFalse(last("messages/" + ann + "/" + bob).isRead());
        assertEquals("no", read("message_notifications/" + ann + "/read"));
        db.child("user_profiles").child(bob).child("notification_token").setValue("new-token");
        db.child("user_msg_activity").child(bob).child(ann).child("reading").setValue(true);
        idle();
        // Neither the changed token nor the reading flag reaches the preferences after
        // destruction, so both keys stay absent.
        assertFalse(prefs(R.string.profile_data).contains(string(R.string.conversation_window_user_notf_token)));
        assertFalse(prefs(R.string.activity_preferences).contains(string(R.string.activity_pref_isReading)));
    }
}
