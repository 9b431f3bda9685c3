/*
 * Drives the search screen under Robolectric and checks which screen a tap on a result row opens:
 * the basic profile, the VIP profile, Blocked or ExceptionActivity. Each test seeds the viewer
 * with me(...) and the target with profile(...). tapAnn then builds SearchView, waits for the
 * target's row to show its distance, clicks it and returns the intent the click started. The tests
 * build the started activity from that intent and check its texts and the database records the
 * visit wrote. Each action is followed by idle() or waitUntil(...) before assertions read the
 * results.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs with one fixed screen width, height and density, so layouts chosen by resource
 * qualifiers resolve the same way in each run.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OpenProfileTest extends SearchAreaTestBase {

    /**
     * Node key of the target profile; every database path checked below is built from it, as in
     * user_profiles/u-ann/view_count.
     */
    private static final String ANN = "u-ann";

    /** Opens the search screen and taps Ann's row once its distance is known; returns what it started. */
    private Intent tapAnn() throws Exception {
        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_search);
        // The row is looked up by its distance text rather than by position, and waitUntil polls
        // because rows fill in after the list is first drawn; the lookup is repeated on the next
        // line to get the view to click.
        waitUntil(() -> row(list, R.id.tv_variable_distance, "11.1 km away") != null);
        row(list, R.id.tv_variable_distance, "11.1 km away").performClick();
        idle();
        // The click's intent is queued on this activity's shadow, and callers read its component
        // to learn which screen the row chose.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void tappingARowOpensTheProfileAndRecordsTheVisit() throws Exception {
        // Differs from the VIP test's viewer only in the fifth argument, which is why the basic
        // SelectedProfileView is expected here.
        String me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        // Compared with the filter test, the sixth argument is false, so the tap is expected to
        // reach a profile rather than ExceptionActivity.
        profile(ANN, "Ann", "Female", 30, true, false, 0, 0, 0.1);

        Intent opened = tapAnn();

        assertEquals(SelectedProfileView.class.getName(), opened.getComponent().getClassName());
        // The profile is built from the very intent the tap produced, so it reads the extras the
        // search row put on it.
        SelectedProfileView profile = Robolectric.buildActivity(SelectedProfileView.class, opened).setup().get();
        idle();
        assertEquals("Ann", text(profile.getWindow().getDecorView(), R.id.tv_profile_name));
        // The visit raises the view count to one in three places: user_profiles and search hold it
        // as the string "1", while user_values holds a number, which is read through Number so
        // either Integer or Long passes.
        assertEquals("1", read("user_profiles/" + ANN + "/view_count"));
        assertEquals("1", read("search/" + ANN + "/view_count"));
        assertEquals(1L, ((Number) read("user_values/" + ANN + "/view_count")).longValue());
        // Views are written as a pair: the viewer's my_views entry is already acknowledged, while
        // the target's who_viewed_me entry starts unacknowledged.
        Map<?, ?> mine = (Map<?, ?>) read("views/" + me + "/my_views/" + ANN);
        assertEquals(true, mine.get("acknowledged"));
        assertEquals(ANN, mine.get("other_id"));
        Map<?, ?> theirs = (Map<?, ?>) read("views/" + ANN + "/who_viewed_me/" + me);
        assertEquals(false, theirs.get("acknowledged"));
        assertEquals(me, theirs.get("other_id"));
        // A notification record for the target carries the viewer's uid, this device's token from
        // FirebaseInstanceId and read set to the string "no".
        Map<?, ?> notification = (Map<?, ?>) read("view_notifications/" + ANN);
        assertEquals(me, notification.get("uid"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), notification.get("token"));
        assertEquals("no", notification.get("read"));

        // Blocking Ann later does not make the old tap open Blocked
        db.child("blocked").child(me).child("blocked_list").child(ANN).setValue(new BlockedHelper(ANN, "me"));
        idle();
        // The application's shadow is checked, so an activity started by any screen in reaction to
        // the block would show up here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aVipViewerGetsTheVipProfileAndMayVisitAnonymously() throws Exception {
        String me = me("me@example.com", "Mia", "Female", 30, true, 0, 0, 0).getUser_Id();
        // The anonymous-visit flag lives in the vip_prefs preferences and must be set before the
        // tap; it reappears below as anonymous true on the target's who_viewed_me record.
        prefs(R.string.vip_prefs).edit().putBoolean(string(R.string.vip_anonymous), true).apply();
        profile(ANN, "Ann", "Female", 30, true, false, 0, 0, 0.1);

        Intent opened = tapAnn();

        assertEquals(VipProfileView.class.getName(), opened.getComponent().getClassName());
        // The VIP profile gets the target id under the pref_user_Id extra key.
        assertEquals(ANN, opened.getStringExtra(string(R.string.pref_user_Id)));
        assertEquals(true, ((Map<?, ?>) read("views/" + ANN + "/who_viewed_me/" + me)).get("anonymous"));
    }

    @Test
    public void aBlockedUserOpensBlockedWhichSaysWhoBlockedWhom() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        profile(ANN, "Ann", "Female", 30, true, false, 0, 0, 0.1);
        // The block is made through the profile's own options dialog, so the tap below meets the
        // records a real block writes.
        SelectedProfileView profile = Robolectric.buildActivity(SelectedProfileView.class,
                new Intent().putExtra(string(R.string.pref_user_Id), ANN)).setup().get();
        profile.findViewById(R.id.ibtn_options).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_block).performClick();
        idle();

        Intent opened = tapAnn();

        assertEquals(Blocked.class.getName(), opened.getComponent().getClassName());
        Blocked blocked = Robolectric.buildActivity(Blocked.class, opened).setup().get();
        idle();
        View screen = blocked.getWindow().getDecorView();
        assertEquals("Ann", text(screen, R.id.tv_user_name));
        // The wording is the one for a block the viewer made, matching the blocked_by value "me"
        // that ProfileActionsTest finds on the viewer's record.
        assertEquals("Was blocked by you. This means that, you can not view her profile and she is blocked from viewing your profile",
                text(screen, R.id.tv_blocked_by));
    }

    @Test
    public void blockedOpensWithoutFailingWhenTheOtherProfileIsGone() {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);

        // Only the id and blocked_by extras are given and no profile exists under u-gone, so the
        // name field must stay empty while the screen still opens.
        Blocked blocked = Robolectric.buildActivity(Blocked.class, new Intent()
                .putExtra(string(R.string.pref_user_Id), "u-gone").putExtra("blocked_by", "oposer")).setup().get();
        idle();

        assertEquals("", text(blocked.getWindow().getDecorView(), R.id.tv_user_name));
    }

    @Test
    public void aVipWhoseFilterTheViewerFailsOpensExceptionActivityWithEachReason() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        // The sixth argument is true here, unlike in the other tests, and together with the filter
        // below it sends the tap to ExceptionActivity.
        profile(ANN, "Ann", "Female", 30, true, true, 0, 0, 0.1);
        // The viewer is matched against this stored filter; as the four reason texts below show,
        // the viewer fails it on distance, age and gender and passes on height.
        db.child("vip_preferences").child(ANN).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Male", 5, 18, 25, 150, 180, true));

        Intent opened = tapAnn();

        assertEquals(ExceptionActivity.class.getName(), opened.getComponent().getClassName());
        ExceptionActivity exception = Robolectric.buildActivity(ExceptionActivity.class, opened).setup().get();
        idle();
        View screen = exception.getWindow().getDecorView();
        assertEquals("Ann's profile is hidden from you, because she has set a filter on who may view it.",
                text(screen, R.id.tv_profile_exception_text));
        assertEquals("she wants visitors who live closer", text(screen, R.id.tv_distance_reason));
        assertEquals("she wants visitors of another age", text(screen, R.id.tv_age_reason));
        assertEquals("Height: OK", text(screen, R.id.tv_height_reason));
        assertEquals("she wants visitors of another gender", text(screen, R.id.tv_gender_reason));
    }
}
