/*
 * Tests the inbox screen, which shows one row per conversation of the signed-in user. A row
 * carries the other user's nickname, the message date, a shortened preview, an unread count and a
 * photo. Tapping a row opens the conversation with the other user's id and nickname as extras and
 * zeroes the counts, while a conversation with the Administrator profile opens the admin messages
 * screen instead. Further tests swipe a row away, tap a row before its data has arrived, and
 * delete a conversation from outside while the screen is open and after it is destroyed, checking
 * that each row follows only its current conversation.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InboxTest extends MessagingTestBase {

    @Test
    public void aConversationShowsAsOneRowAndOpeningItResetsItsUnreadCount() throws Exception {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        // A real PNG is written to a temp file and its file URI stored as Bob's photo_url, so the
        // row's image can load from local storage; the test later waits for the drawable.
        File photo = File.createTempFile("bob", ".png");
        Files.write(photo.toPath(), png());
        db.child("user_profiles").child(bob).child("photo_url").setValue(Uri.fromFile(photo).toString());
        write("bob@example.com", bobP, annP, "Hello Ann, how are you?");

        RecyclerView list = inbox(annP, "ann@example.com");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Bob", text(row, R.id.tv_nickname));
        // The row's time is expected to be today's date in year/month/day form, matching a message
        // written during the test.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(row, R.id.tv_time));
        // The 23-character message is expected as its first 15 characters, "Hello Ann, how ",
        // followed by "...".
        assertEquals("Hello Ann, how ...", text(row, R.id.tv_message));
        assertEquals("1 not read messages", text(row, R.id.tv_count));
        waitUntil(() -> ((ImageView) row.findViewById(R.id.iv_profile_img)).getDrawable() != null);

        // The click zeroes the conversation's msg_count and the user's unread total, and the same
        // visible row then shows 0.
        row.performClick();
        idle();
        // The list's context is the inbox activity, whose shadow holds the started intent.
        Intent next = shadowOf((Messages) list.getContext()).getNextStartedActivity();
        assertEquals(ConversationView.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("other_id"));
        assertEquals("Bob", next.getStringExtra("other_nickname"));
        assertEquals(0, (int) snapshot("user_msg_activity/" + ann + "/" + bob + "/msg_count").getValue(Integer.class));
        assertEquals(0, (int) snapshot("user_values/" + ann + "/unread_messages_count").getValue(Integer.class));
        assertEquals("0 not read messages", text(row, R.id.tv_count));
    }

    @Test
    public void aSwipeDeletesThatConversationAndListsTheOtherOnce() throws Exception {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        String cid = signedIn("cid@example.com");
        Registration cidP = profile(cid, "Cid", "Male", 35, true, false, 100, 51.5, -0.12);
        write("bob@example.com", bobP, annP, "Hi from Bob");
        write("cid@example.com", cidP, annP, "Hi from Cid");

        RecyclerView list = inbox(annP, "ann@example.com");
        // The order of the two conversations is not fixed, so the test reads which user row 0
        // shows before deciding which one should disappear.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        String gone = text(first.itemView, R.id.tv_nickname).equals("Bob") ? bob : cid;
        String kept = gone.equals(bob) ? cid : bob;
        // The ItemTouchHelper is the list's first item decoration; its private mCallback is read
        // by reflection and onSwiped is called directly with LEFT, in place of a real drag
        // gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(first, ItemTouchHelper.LEFT);
        idle();

        // Only the swiped conversation is removed from Ann's messages, and the adapter shrinks to
        // the one left.
        assertFalse(snapshot("messages/" + ann + "/" + gone).exists());
        assertTrue(snapshot("messages/" + ann + "/" + kept).exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aConversationWithTheAdministratorOpensTheAdminMessages() {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String admin = signedIn("admin@example.com");
        // Only the nickname Administrator sets this sender's arguments apart from an ordinary
        // user's.
        Registration adminP = profile(admin, "Administrator", "Male", 40, true, false, 0, 51.5, -0.12);
        write("admin@example.com", adminP, annP, "Welcome");

        RecyclerView list = inbox(annP, "ann@example.com");
        list.getChildAt(0).performClick();
        idle();

        Intent next = shadowOf((Messages) list.getContext()).getNextStartedActivity();
        assertEquals(AdminMessagesView.class.getName(), next.getComponent().getClassName());
        // Building the admin screen from that intent checks that it starts with the extras the
        // inbox supplied.
        Robolectric.buildActivity(AdminMessagesView.class, next).setup();
    }

    @Test
    public void aTapOnARowStillLoadingOpensNothing() {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        write("bob@example.com", profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12), annP, "Hi");
        String cid = signedIn("cid@example.com");
        profile(cid, "Cid", "Male", 35, true, false, 100, 51.5, -0.12);
        as("ann@example.com", annP);
        Messages inbox = Robolectric.buildActivity(Messages.class).setup().get();
        idle();
        RecyclerView list = inbox.findViewById(R.id.rv_msg);

        // Cid's first message arrives and the list is built again
        db.child("messages").child(ann).child(cid).push()
                .setValue(new ConversationHelper("2026/01/01", "10:00:00", "Hi", "Cid", "Cid", cid, cid, false));
        // Runs main looper tasks one at a time, at most 100, so the test can stop once the rebuilt
        // list has two rows and row 0 has no nickname tag yet, that is, before its data has come
        // back.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && (list.getChildCount() < 2 || list.getChildAt(0).findViewById(R.id.tv_nickname).getTag() != null); i++) looper.runOneTask();
        View row = list.getChildAt(0);
        row.performClick(); // neither the profile nor the unread count has arrived
        // Runs further tasks only until the nickname tag appears, so the count reply, tagged on
        // tv_count, is still outstanding; the assertion confirms that.
        for (int i = 0; i < 100 && row.findViewById(R.id.tv_nickname).getTag() == null; i++) looper.runOneTask();
        assertNull(row.findViewById(R.id.tv_count).getTag());
        row.performClick(); // the profile has arrived, the unread count not yet
        idle();

        // Neither tap, before the profile or before the count, started any screen.
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }

    @Test
    public void theOpenInboxDropsAConversationDeletedElsewhereAndAClosedOneFollowsNothing() {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        String cid = signedIn("cid@example.com");
        Registration cidP = profile(cid, "Cid", "Male", 35, true, false, 100, 51.5, -0.12);
        write("bob@example.com", bobP, annP, "Hi from Bob");
        write("cid@example.com", cidP, annP, "Hi from Cid");
        as("ann@example.com", annP);
        ActivityController<Messages> screen = Robolectric.buildActivity(Messages.class).setup();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.rv_msg);
        // Whichever conversation row 0 shows is the one deleted, so after deletion the same view
        // must be bound to the other conversation.
        View row = list.getChildAt(0);
        boolean bobFirst = text(row, R.id.tv_nickname).equals("Bob");
        String gone = bobFirst ? bob : cid, kept = bobFirst ? cid : bob, keptName = bobFirst ? "Cid" : "Bob";

        // the first row is bound again to the conversation that stays, and follows only that one
        db.child("messages").child(ann).child(gone).removeValue();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(keptName, text(row, R.id.tv_nickname));
        // A new count on the deleted conversation does not reach the row, which keeps the
        // remaining conversation's count of 1, so the row no longer follows the old conversation.
        db.child("user_msg_activity").child(ann).child(gone).child("msg_count").setValue(5);
        idle();
        assertEquals("1 not read messages", text(row, R.id.tv_count));

        // After destruction, the new messages from both users and the kept user's nickname change
        // leave one row with its old name, preview and count.
        screen.pause().stop().destroy();
        idle();
        write("cid@example.com", cidP, annP, "Hi again");
        write("bob@example.com", bobP, annP, "Still there?");
        db.child("user_profiles").child(kept).child("nickname").setValue("Robert");
        idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(keptName, text(row, R.id.tv_nickname));
        assertEquals("Hi from " + keptName, text(row, R.id.tv_message));
        assertEquals("1 not read messages", text(row, R.id.tv_count));
    }
}
