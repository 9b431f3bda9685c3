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
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileActionsTest extends SearchAreaTestBase {

    private static final String ANN = "u-ann";
    private String me;

    @Before
    public void users() {
        profile(ANN, "Ann", "Female", 30, true, false, 0, 0, 0.1);
    }

    /** Opens Ann's profile as SearchAdapter does. */
    private <T extends Activity> T open(Class<T> screen) {
        T profile = Robolectric.buildActivity(screen, new Intent().putExtra(string(R.string.pref_user_Id), ANN)).setup().get();
        idle();
        return profile;
    }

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

        assertEquals(View.INVISIBLE, profile.findViewById(R.id.btn_like).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.btn_favorite).getVisibility());
        assertEquals(1L, ((Number) read("user_profiles/" + ANN + "/likes")).longValue());
        assertEquals(1L, ((Number) read("search/" + ANN + "/likes")).longValue());
        assertEquals(1L, read("user_values/" + ANN + "/likes_count"));
        assertEquals(1L, read("user_values/" + ANN + "/favors_count"));
        assertEquals(true, ((Map<?, ?>) read("likes/" + me + "/myLikes/" + ANN)).get("visible"));
        assertEquals(false, ((Map<?, ?>) read("likes/" + ANN + "/who_liked_me/" + me)).get("visible"));
        assertEquals(true, ((Map<?, ?>) read("favs/" + me + "/myFavs/" + ANN)).get("visible"));
        assertEquals(false, ((Map<?, ?>) read("favs/" + ANN + "/who_faved_me/" + me)).get("visible"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("like_notifications/" + ANN + "/token"));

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

        assertEquals(true, ((Map<?, ?>) read("interaction_requests/" + me + "/sent/" + ANN)).get("pending"));
        assertEquals(me, ((Map<?, ?>) read("interaction_requests/" + ANN + "/received/" + me)).get("other_id"));
        SelectedProfileView again = open(SelectedProfileView.class);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_send_request).getVisibility());
        assertEquals("Your request is pending", text(again.getWindow().getDecorView(), R.id.tv_request_sent));
    }

    @Test
    public void blockAndReportFromTheProfile() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        SelectedProfileView profile = open(SelectedProfileView.class);
        Dialog dialog = options(profile);
        dialog.findViewById(R.id.btn_report).performClick();
        ((EditText) dialog.findViewById(R.id.et_report_text)).setText("Rude");
        dialog.findViewById(R.id.btn_send_report).performClick();
        idle();
        assertEquals(ANN, read("Administrator/reports/" + me + "/uid"));
        assertEquals("Rude", read("Administrator/reports/" + me + "/report_text"));
        assertTrue(profile.isFinishing());

        options(open(SelectedProfileView.class)).findViewById(R.id.btn_block).performClick();
        idle();
        assertEquals("me", ((Map<?, ?>) read("blocked/" + me + "/blocked_list/" + ANN)).get("blocked_by"));
        assertEquals("oposer", ((Map<?, ?>) read("blocked/" + ANN + "/blocked_list/" + me)).get("blocked_by"));
    }

    @Test
    public void aVipBlocksIntoTheBlockedListEveryReaderReads() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        options(open(VipProfileView.class)).findViewById(R.id.btn_block).performClick();
        idle();

        Map<?, ?> mine = (Map<?, ?>) read("blocked/" + me + "/blocked_list/" + ANN);
        assertEquals(ANN, mine.get("id"));
        assertEquals("me", mine.get("blocked_by"));
        Map<?, ?> theirs = (Map<?, ?>) read("blocked/" + ANN + "/blocked_list/" + me);
        assertEquals(me, theirs.get("id"));
        assertEquals("oposer", theirs.get("blocked_by"));
    }

    @Test
    public void aVipSendsAFirstMessageWrittenToBothConversations() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        VipProfileView profile = open(VipProfileView.class);

        ((EditText) profile.findViewById(R.id.et_chat_message)).setText("Hello Ann");
        profile.findViewById(R.id.btn_send).performClick();
        idle();

        Map<?, ?> theirs = (Map<?, ?>) ((Map<?, ?>) read("messages/" + ANN + "/" + me)).values().iterator().next();
        assertEquals("Hello Ann", theirs.get("text"));
        assertEquals(false, theirs.get("read"));
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) read("messages/" + me + "/" + ANN)).values().iterator().next();
        assertEquals("Hello Ann", mine.get("text"));
        assertEquals("Ann", mine.get("conv_with"));
        assertEquals(true, mine.get("read"));
        assertEquals("Your message was sent!", text(profile.getWindow().getDecorView(), R.id.tv_message_was_sent));
    }

    @Test
    public void bothProfilesShowTheDistanceInTheViewersUnits() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        prefs(R.string.profile_data).edit().putString(string(R.string.pref_units), "imperial").apply();

        for (Activity profile : new Activity[]{open(SelectedProfileView.class), open(VipProfileView.class)}) {
            waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.tv_distance_result).equals("6.9 mi"));
        }
    }
}
