/*
 * Tests the received side of connection requests on the Requests screen: rejecting, accepting,
 * replying, the text-me hint option and finishing a rejected request. bobSentAnnARequest builds
 * the state every test starts from. Two users are stored, with mirrored request records under
 * bob's sent node and ann's received node. A request count of one sits in both the database and
 * the cached preferences, and the Requests screen's row for bob is kept in row. click, shown and
 * sent then act on that row and read bob's sent record back, which is how each test sees that an
 * answer reaches the sender.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.design.rdev.iamdating.Utils.RequestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReceivedRequestsTest extends InteractionsTestBase {

    private String ann, bob;
    private View row;
    private ActivityController<Requests> requests;
    /**
     * Set before bobSentAnnARequest to remove bob's notification token from his profile.
     */
    private boolean bobHasNoToken;

    /** Bob sent Ann a request as SelectedProfileView writes it; Ann, her pending count cached, opens Requests. */
    private void bobSentAnnARequest() throws InterruptedException {
        bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        // Removing the token happens right after bob's profile is written, so the rest of the
        // setup sees a sender without one.
        if (bobHasNoToken) db.child("user_profiles").child(bob).child("notification_token").setValue(null);
        // Starting from 0, a reply must raise bob's unread count to exactly 1.
        db.child("user_values").child(bob).child("unread_messages_count").setValue(0);
        // ann is signed in last and her profile cached, and the Requests screen built below is
        // hers.
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        // Both copies start pending and neither rejected nor complete, so the row opens with its
        // action buttons.
        db.child("interaction_requests").child(bob).child("sent").child(ann)
                .setValue(new RequestHelper(DATE, bob, ann, true, false, false, "", ""));
        db.child("interaction_requests").child(ann).child("received").child(bob)
                .setValue(new RequestHelper(DATE, ann, bob, true, false, false, "", ""));
        // The count of one is stored in both places, so finishing a request must bring both to 0.
        db.child("user_values").child(ann).child("requests_count").setValue(1);
        prefs(R.string.profile_data).edit().putInt(string(R.string.pref_pending_requestsCount), 1).commit();
        requests = Robolectric.buildActivity(Requests.class).setup();
        // The row is found by the sender's name once the ReceivedRequests list has loaded it.
        row = loadedRow(list(requests.get(), ReceivedRequests.class, R.id.rv_requests), R.id.tv_user_name, "Bob");
    }

    private void click(int id) {
        row.findViewById(id).performClick();
        idle();
    }

    private int shown(int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Reads a field of bob's copy of the request, the one the sender sees.
     */
    private Object sent(String child) {
        return read("interaction_requests/" + bob + "/sent/" + ann + "/" + child);
    }

    @Test
    public void rejectingAndThenAcceptingEachReachTheSender() throws Exception {
        bobSentAnnARequest();
        assertEquals(View.VISIBLE, shown(R.id.cl_actions));
        assertEquals(DATE, text(row, R.id.tv_date));

        // Rejecting swaps the actions for the rejected panel, with wording for a male sender, and
        // clears pending on bob's copy.
        click(R.id.btn_reject);
        assertEquals(View.GONE, shown(R.id.cl_actions));
        assertEquals(View.VISIBLE, shown(R.id.cl_rejected_request));
        assertEquals(string(R.string.rejected_male_request), text(row, R.id.tv_rejected_request_text));
        assertEquals(false, sent("pending"));
        assertEquals(true, sent("rejected"));

        // Changing to accepted clears rejected on both copies and opens the message panel.
        click(R.id.btn_change_to_accepted);
        assertEquals(View.GONE, shown(R.id.cl_rejected_request));
        assertEquals(View.VISIBLE, shown(R.id.cl_sendMessage));
        assertEquals(false, sent("rejected"));
        assertEquals(false, read("interaction_requests/" + ann + "/received/" + bob + "/rejected"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> onlyMessage(String owner, String other) {
        Map<String, Object> messages = (Map<String, Object>) read("messages/" + owner + "/" + other);
        assertEquals(1, messages.size());
        return (Map<String, Object>) messages.values().iterator().next();
    }

    @Test
    public void aBlankReplyIsRefusedAndAReplyReachesTheSenderAsMine() throws Exception {
        bobSentAnnARequest();
        click(R.id.btn_accept);
        EditText message = row.findViewById(R.id.et_send_msg);

        // A whitespace-only reply is refused with a toast, and nothing is written under messages.
        message.setText("   ");
        click(R.id.ibtn_send_msg);
        assertEquals("No text was entered", ShadowToast.getTextOfLatestToast());
        assertNull(read("messages"));

        message.setText("Hello Bob");
        click(R.id.ibtn_send_msg);
        // Both copies name ann in own_id; bob's copy is unread and raises his unread count to 1.
        Map<String, Object> bobsCopy = onlyMessage(bob, ann);
        assertEquals("Hello Bob", bobsCopy.get("text"));
        assertEquals(ann, bobsCopy.get("own_id"));
        assertEquals(false, bobsCopy.get("read"));
        assertEquals(ann, onlyMessage(ann, bob).get("own_id"));
        assertEquals(bob, onlyMessage(ann, bob).get("other_id"));
        assertEquals(1L, ((Number) read("user_values/" + bob + "/unread_messages_count")).longValue());
        assertEquals("Hello Bob", read("message_notifications/" + bob + "/message"));
        // Replying records the message option on bob's copy, marks the request complete and shows
        // the positive completion panel.
        assertEquals("I have messaged you!", sent("accepted_request_option"));
        assertEquals(true, sent("action_complete"));
        assertEquals(View.VISIBLE, shown(R.id.cl_action_complete));
        assertEquals(string(R.string.positive_action_complete), text(row, R.id.tv_action_complete_title));
    }

    @Test
    public void aSenderWithoutANotificationTokenCanStillBeAnswered() throws Exception {
        bobHasNoToken = true;
        bobSentAnnARequest();

        click(R.id.btn_accept);
        ((EditText) row.findViewById(R.id.et_send_msg)).setText("Hello Bob");
        click(R.id.ibtn_send_msg);

        // Without a token the reply still updates the request and writes the notification message.
        assertEquals(false, sent("pending"));
        assertEquals("Hello Bob", read("message_notifications/" + bob + "/message"));
    }

    @Test
    public void rowsShareOneDistanceQueueAndStopWithTheScreen() throws Exception {
        String dan = signedIn("dan@example.com");
        profile(dan, "Dan", "Male", 33, true, false, 0, 51.54, -0.13);
        bobSentAnnARequest();
        // Volley threads are counted before the second row is added.
        int threads = volleyThreads();

        db.child("interaction_requests").child(ann).child("received").child(dan)
                .setValue(new RequestHelper(DATE, ann, dan, true, false, false, "", ""));
        View danRow = loadedRow(list(requests.get(), ReceivedRequests.class, R.id.rv_requests), R.id.tv_user_name, "Dan");
        // A default Volley RequestQueue starts five threads, four network dispatchers and a cache
        // dispatcher, so a gain of at most four means the new row did not start a queue of its
        // own.
        assertTrue(volleyThreads() - threads <= 4);

        // Once the screen is destroyed, a later name change must not reach the row, which keeps
        // the old name.
        requests.pause().stop().destroy();
        db.child("user_profiles").child(dan).child("nickname").setValue("Daniel");
        settle();
        assertEquals("Dan", text(danRow, R.id.tv_user_name));
    }

    @Test
    public void theTextMeOptionSendsTheHintsAndCompletes() throws Exception {
        bobSentAnnARequest();
        click(R.id.btn_accept);
        // For a male sender the option title uses the or_him string.
        assertEquals(string(R.string.or_him), text(row, R.id.tv_option_title));

        click(R.id.btn_option);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_hint)).setText("Jazz;Coffee");
        dialog.findViewById(R.id.btn_send_hint).performClick();
        idle();

        // Sending the hints closes the dialog, records Text me as the option and marks the request
        // complete.
        assertFalse(dialog.isShowing());
        assertEquals("Text me", sent("accepted_request_option"));
        assertEquals("Jazz;Coffee", sent("hints"));
        assertEquals("Jazz;Coffee", read("interaction_requests/" + ann + "/received/" + bob + "/hints"));
        assertEquals(true, sent("action_complete"));
    }

    @Test
    public void finishingARejectedRequestShowsItCompleted() throws Exception {
        bobSentAnnARequest();
        click(R.id.btn_reject);

        // Finishing a rejected request shows the negative completion panel and marks bob's copy
        // complete.
        click(R.id.btn_cancel_and_finish);

        assertEquals(View.GONE, shown(R.id.cl_rejected_request));
        assertEquals(View.VISIBLE, shown(R.id.cl_action_complete));
        assertEquals(string(R.string.negative_action_complete), text(row, R.id.tv_action_complete_title));
        assertEquals(true, sent("action_complete"));
        // The pending count drops from 1 to 0 in the database and in the cached preferences; -1 as
        // the default shows the key is still there.
        assertEquals(0L, ((Number) read("user_values/" + ann + "/requests_count")).longValue());
        assertEquals(0, prefs(R.string.profile_data).getInt(string(R.string.pref_pending_requestsCount), -1));
    }
}
