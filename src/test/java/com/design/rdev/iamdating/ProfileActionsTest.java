/*
 * Tests the actions on a profile screen: like, favourite, connection request, report, block and a
 * first message from the VIP screen, plus how the two profile screens act for a missing user,
 * after closing and with imperial units. Before each test the ANN profile is stored; the test then
 * seeds the viewer with me(...) and opens SelectedProfileView or VipProfileView through openOf,
 * which passes the target id under the pref_user_Id extra as the search list does. Actions usually
 * write a pair of records, one under the viewer's id and a mirror under the target's, with flags
 * such as visible differing between them. Opening a profile a second time checks that the screen
 * rebuilds its state from those records.
 */
package com.design.rdev.iamdating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileActionsTest extends SearchAreaTestBase {

    private static final String ANN = "u-ann";
    private static final String BEA = "u-bea";
    /**
     * Viewer id, set from me(...) by tests that build paths from it.
     */
    private String me;

    /**
     * Runs before each test, so every test finds the ANN profile already stored; tests that need a
     * second user add BEA themselves.
     */
    @Before
    public void users() {
        profile(ANN, "Ann", "Female", 30, true, false, 0, 0, 0.1);
    }

    /** Opens Ann's profile as SearchAdapter does. */
    private <T extends Activity> T open(Class<T> screen) {
        return openOf(screen, ANN).get();
    }

    /**
     * Returns the controller so callers can drive pause, stop and destroy themselves; idle()
     * follows setup so the screen's first loads finish.
     */
    private static <T extends Activity> ActivityController<T> openOf(Class<T> screen, String uid) {
        ActivityController<T> profile = Robolectric.buildActivity(screen, new Intent().putExtra(string(R.string.pref_user_Id), uid)).setup();
        idle();
        return profile;
    }

    /**
     * Dialogs are not part of the activity's view tree, so the options dialog is fetched through
     * ShadowDialog after the click.
     */
    private static Dialog options(Activity profile) {
        profile.findViewById(R.id.ibtn_options).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void likeAndFavouriteAreRecordedAndHiddenWhenTheProfileIsOpenedAgain() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        SelectedProfileView profile = open(SelectedProfileView.class);

        profile.findViewById(R.id.btn_like).performClick();
        profile.findViewById(R.id.btn_favorite).performClick();
        idle();

        // Each button hides itself once used.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.btn_like).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.btn_favorite).getVisibility());
        // The like raises the target's likes in user_profiles and search, and user_values holds
        // likes_count and favors_count as Long values of 1.
        assertEquals(1L, ((Number) read("user_profiles/" + ANN + "/likes")).longValue());
        assertEquals(1L, ((Number) read("search/" + ANN + "/likes")).longValue());
        assertEquals(1L, read("user_values/" + ANN + "/likes_count"));
        assertEquals(1L, read("user_values/" + ANN + "/favors_count"));
        // Mirrored records: the viewer's copies under myLikes and myFavs are visible, the target's
        // copies under who_liked_me and who_faved_me are not.
        assertEquals(true, ((Map<?, ?>) read("likes/" + me + "/myLikes/" + ANN)).get("visible"));
        assertEquals(false, ((Map<?, ?>) read("likes/" + ANN + "/who_liked_me/" + me)).get("visible"));
        assertEquals(true, ((Map<?, ?>) read("favs/" + me + "/myFavs/" + ANN)).get("visible"));
        assertEquals(false, ((Map<?, ?>) read("favs/" + ANN + "/who_faved_me/" + me)).get("visible"));
        // The like notification carries this device's token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("like_notifications/" + ANN + "/token"));

        // A second screen must read the saved like and favourite back, so both buttons start
        // hidden and the count reads Likes: 1.
        SelectedProfileView again = open(SelectedProfileView.class);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_like).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_favorite).getVisibility());
        assertEquals("Likes: 1", text(again.getWindow().getDecorView(), R.id.tv_like_count));
    }

    @Test
    public void aConnectionRequestIsSentAndShowsAsPendingWhenTheProfileIsOpenedAgain() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        open(SelectedProfileView.class).findViewById(R.id.btn_send_request).performClick();
        idle();

        // The request is stored as sent and pending under the viewer and as received under the
        // target, naming the viewer in other_id.
        assertEquals(true, ((Map<?, ?>) read("interaction_requests/" + me + "/sent/" + ANN)).get("pending"));
        assertEquals(me, ((Map<?, ?>) read("interaction_requests/" + ANN + "/received/" + me)).get("other_id"));
        SelectedProfileView again = open(SelectedProfileView.class);
        // Reopening shows the pending state in place of the send button.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_send_request).getVisibility());
        assertEquals("Your request is pending", text(again.getWindow().getDecorView(), R.id.tv_request_sent));
    }

    @Test
    public void blockAndReportFromTheProfile() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        SelectedProfileView profile = open(SelectedProfileView.class);
        Dialog dialog = options(profile);
        // The report button opens the text field and send button within the same dialog.
        dialog.findViewById(R.id.btn_report).performClick();
        ((EditText) dialog.findViewById(R.id.et_report_text)).setText("Rude");
        dialog.findViewById(R.id.btn_send_report).performClick();
        idle();
        // Sending a report finishes the profile screen.
        assertTrue(profile.isFinishing());
        // A report of a second profile, here from the VIP screen, keeps the first
        profile(BEA, "Bea", "Female", 31, true, false, 0, 0, 0.2);
        dialog = options(openOf(VipProfileView.class, BEA).get());
        dialog.findViewById(R.id.btn_report).performClick();
        ((EditText) dialog.findViewById(R.id.et_report_text)).setText("Spam");
        dialog.findViewById(R.id.btn_send_report).performClick();
        idle();
        // Reports are keyed by viewer and then target, so both reports stand side by side, each
        // with its own uid and text.
        assertEquals(ANN, read("Administrator/reports/" + me + "/" + ANN + "/uid"));
        assertEquals("Rude", read("Administrator/reports/" + me + "/" + ANN + "/report_text"));
        assertEquals(BEA, read("Administrator/reports/" + me + "/" + BEA + "/uid"));
        assertEquals("Spam", read("Administrator/reports/" + me + "/" + BEA + "/report_text"));

        // A new profile screen is opened because the first one finished after the report.
        options(open(SelectedProfileView.class)).findViewById(R.id.btn_block).performClick();
        idle();
        // Blocking writes two records: blocked_by "me" under the viewer and "oposer" under the
        // target.
        assertEquals("me", ((Map<?, ?>) read("blocked/" + me + "/blocked_list/" + ANN)).get("blocked_by"));
        assertEquals("oposer", ((Map<?, ?>) read("blocked/" + ANN + "/blocked_list/" + me)).get("blocked_by"));
    }

    @Test
    public void aVipBlocksIntoTheBlockedListEveryReaderReads() throws Exception {
        // The viewer is VIP here, so the block goes through VipProfileView.
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        options(open(VipProfileView.class)).findViewById(R.id.btn_block).performClick();
        idle();

        Map<?, ?> mine = (Map<?, ?>) read("blocked/" + me + "/blocked_list/" + ANN);
        // The VIP block uses the same blocked/<id>/blocked_list layout as the basic screen, and
        // each record's id names the other user.
        assertEquals(ANN, mine.get("id"));
        assertEquals("me", mine.get("blocked_by"));
        Map<?, ?> theirs = (Map<?, ?>) read("blocked/" + ANN + "/blocked_list/" + me);
        assertEquals(me, theirs.get("id"));
        assertEquals("oposer", theirs.get("blocked_by"));
    }

    @Test
    public void aVipSendsAFirstMessageWrittenToBothConversations() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        db.child("user_values/" + ANN + "/view_count").setValue(1); // as the visit leaves it: no unread count yet
        VipProfileView profile = open(VipProfileView.class);

        ((EditText) profile.findViewById(R.id.et_chat_message)).setText("Hello Ann");
        profile.findViewById(R.id.btn_send).performClick();
        idle();

        // Each side of a conversation is a map of pushed messages; the test takes its single entry
        // without knowing the key.
        Map<?, ?> theirs = (Map<?, ?>) ((Map<?, ?>) read("messages/" + ANN + "/" + me)).values().iterator().next();
        assertEquals("Hello Ann", theirs.get("text"));
        assertEquals(false, theirs.get("read"));
        // The sender's copy is read and names the target's nickname in conv_with, while the
        // recipient's copy is unread.
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) read("messages/" + me + "/" + ANN)).values().iterator().next();
        assertEquals("Hello Ann", mine.get("text"));
        assertEquals("Ann", mine.get("conv_with"));
        assertEquals(true, mine.get("read"));
        assertEquals("Your message was sent!", text(profile.getWindow().getDecorView(), R.id.tv_message_was_sent));
        // With no count stored before, the recipient's unread_messages_count becomes 1.
        assertEquals(1L, read("user_values/" + ANN + "/unread_messages_count"));
    }

    @Test
    public void likesThatOthersGiveWhileTheProfileIsOpenAreKept() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        profile(BEA, "Bea", "Female", 31, true, false, 0, 0, 0.2);
        // The same case runs once per screen: index 0 opens ANN on the basic screen, index 1 opens
        // BEA on the VIP screen.
        String[] users = {ANN, BEA};
        Class<?>[] screens = {SelectedProfileView.class, VipProfileView.class};

        for (int i = 0; i < 2; i++) {
            Activity profile = openOf(screens[i].asSubclass(Activity.class), users[i]).get();
            // Another user's likes move the stored count to 3 after the screen has loaded; the
            // like must add one to the current value, giving 4 in both nodes, not to the value
            // read when the screen opened.
            db.child("user_profiles/" + users[i] + "/likes").setValue(3);
            db.child("search/" + users[i] + "/likes").setValue(3);
            idle();
            profile.findViewById(R.id.btn_like).performClick();
            idle();

            assertEquals(4L, read("user_profiles/" + users[i] + "/likes"));
            assertEquals(4L, read("search/" + users[i] + "/likes"));
        }
    }

    @Test
    public void theProfileOfADeletedUserOpensWithoutFailing() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        // A like points at u-gone while no profile exists for it, so both screens meet a user with
        // no data.
        db.child("likes/" + me + "/myLikes/u-gone").setValue(new LikesHelper("u-gone", "01/01/2026-10:00:00", true));

        for (Class<? extends Activity> screen : java.util.List.of(SelectedProfileView.class, VipProfileView.class)) {
            Activity profile = openOf(screen, "u-gone").get();
            settle();
            // The name field stays empty for a user with no data, and the screen still opens.
            assertEquals("", text(profile.getWindow().getDecorView(), R.id.tv_profile_name));
        }
    }

    @Test
    public void aClosedProfileNoLongerFollowsTheUsersData() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        // A like and a pending request are stored first, so the open screens have these nodes to
        // show and follow.
        db.child("likes/" + me + "/myLikes/" + ANN).setValue(new LikesHelper(ANN, "01/01/2026-10:00:00", true));
        db.child("interaction_requests/" + me + "/sent/" + ANN + "/pending").setValue(true);
        ActivityController<SelectedProfileView> basic = openOf(SelectedProfileView.class, ANN);
        ActivityController<VipProfileView> vip = openOf(VipProfileView.class, ANN);
        Activity[] closed = {basic.get(), vip.get()};
        // Each screen is closed through closeWindow and then taken through the rest of its
        // lifecycle before anything changes.
        basic.get().closeWindow(null);
        basic.pause().stop().destroy();
        vip.get().closeWindow(null);
        vip.pause().stop().destroy();

        // After closing, every node the screens showed changes: likes, the like's time, a new
        // favourite, the pending flag and the message activity.
        db.child("user_profiles/" + ANN + "/likes").setValue(7);
        db.child("likes/" + me + "/myLikes/" + ANN + "/timeStamp").setValue("02/01/2026-10:00:00");
        db.child("favs/" + me + "/myFavs/" + ANN).setValue(new LikesHelper(ANN, "02/01/2026-10:00:00", true));
        db.child("interaction_requests/" + me + "/sent/" + ANN + "/pending").setValue(false);
        db.child("user_msg_activity/" + ANN + "/" + me).setValue(new UserActivityHelperObject(true, 0));
        idle();

        // Closed screens keep what they showed while open: zero likes and a visible favourite
        // button.
        for (Activity profile : closed) {
            assertEquals("Likes: 0", text(profile.getWindow().getDecorView(), R.id.tv_like_count));
            assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_favorite).getVisibility());
        }
        // The basic screen's request result stays hidden although pending changed to false.
        assertEquals(View.GONE, closed[0].findViewById(R.id.tv_request_result).getVisibility());
        // No conversation token is left in profile_data, and activity_preferences holds no
        // isReading flag.
        assertEquals("", prefs(R.string.profile_data).getString(string(R.string.conversation_window_user_notf_token), ""));
        assertFalse(prefs(R.string.activity_preferences).contains(string(R.string.activity_pref_isReading)));
    }

    @Test
    public void bothProfilesShowTheDistanceInTheViewersUnits() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        // The viewer's unit setting in profile_data decides how both screens show distance.
        prefs(R.string.profile_data).edit().putString(string(R.string.pref_units), "imperial").apply();

        for (Activity profile : new Activity[]{open(SelectedProfileView.class), open(VipProfileView.class)}) {
            // The 11.1 km shown in the search list is 6.9 mi (11.1 / 1.609 ≈ 6.90); waitUntil
            // polls because the distance text fills in after the screen opens.
            waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.tv_distance_result).equals("6.9 mi"));
        }
    }
}
