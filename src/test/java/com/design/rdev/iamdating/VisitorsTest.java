/*
 * Robolectric tests for the Visitors screen, whose ViewedMe tab lists who viewed the user and
 * whose MyViews tab lists whom the user viewed. viewed writes a visit in both directions,
 * annOpensVisitors signs Ann in, caches her profile and opens the screen, and visitorRow waits for
 * a named row on ViewedMe. The tests cover anonymous VIP visitors, a row update that reuses the
 * list's queue, and users with no profile. They also cover closed lists that stop changing, and
 * taps that depend on distance, VIP filters and blocks. Several tests check that a tap starts no
 * new screen later when the database changes.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VisitorsTest extends InteractionsTestBase {

    /** A visit as SearchAdapter records it: the viewer's my_views copy and the viewed user's who_viewed_me copy. */
    private void viewed(String viewer, String viewed, boolean anonymous) {
        // The two copies swap the user arguments so that each owner comes first, and only the
        // viewer's copy has the last flag true.
        db.child("views").child(viewer).child("my_views").child(viewed)
                .setValue(new ViewingHelper(DATE, anonymous, viewer, viewed, true));
        db.child("views").child(viewed).child("who_viewed_me").child(viewer)
                .setValue(new ViewingHelper(DATE, anonymous, viewed, viewer, false));
        // Lets both writes land before the caller goes on.
        idle();
    }

    /**
     * Ann's uid; viewed(..., ann, ...) reads it, so it is assigned first, either by
     * annOpensVisitors or directly.
     */
    private String ann;

    private Visitors annOpensVisitors(boolean vip) {
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, vip, 0, 51.50, -0.12));
        return Robolectric.buildActivity(Visitors.class).setup().get();
    }

    private View visitorRow(Visitors screen, String name) throws InterruptedException {
        return loadedRow(list(screen, ViewedMe.class, R.id.rv_views), R.id.tv_viewed_name, name);
    }

    @Test
    public void viewedMeListsMyVisitorsAndAnAnonymousVipStaysAnonymous() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, true, 0, 51.53, -0.11);
        // Ann opens the screen before any visit exists, so both rows must arrive as live updates.
        Visitors screen = annOpensVisitors(false);
        viewed(bob, ann, false);
        // Cleo is VIP and viewed anonymously, so her row hides the visible block and ignores taps.
        viewed(cleo, ann, true);

        View bobRow = visitorRow(screen, "Bob");
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(DATE, text(bobRow, R.id.tv_visiting_date));
        View cleoRow = visitorRow(screen, "Cleo");
        assertEquals(View.VISIBLE, cleoRow.findViewById(R.id.cl_anonymous).getVisibility());
        assertEquals(View.GONE, cleoRow.findViewById(R.id.cl_visible).getVisibility());
        assertFalse(cleoRow.isClickable());

        // Bob visits again: his row shows the new date, its distance on the list's one queue
        int threads = volleyThreads();
        // Only the date changes, so the wait ends when Bob's row shows the new value.
        db.child("views").child(ann).child("who_viewed_me").child(bob).child("date").setValue("02/02/2026-11:00:00");
        waitUntil(() -> "02/02/2026-11:00:00".equals(text(row(list(screen, ViewedMe.class, R.id.rv_views), R.id.tv_viewed_name, "Bob"), R.id.tv_visiting_date)));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void iViewedListsWhomIViewed() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, false, 0, 40.71, -74.00);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        viewed(ann, bob, false);
        viewed(ann, cleo, false);
        // "u-deleted" has no profile, so only Bob and Cleo get rows.
        viewed(ann, "u-deleted", false);

        Visitors screen = Robolectric.buildActivity(Visitors.class).setup().get();

        android.support.v7.widget.RecyclerView list = list(screen, MyViews.class, R.id.rv_views);
        waitUntil(() -> row(list, R.id.tv_viewed_name, "Bob") != null && row(list, R.id.tv_viewed_name, "Cleo") != null);
        assertEquals(DATE, text(row(list, R.id.tv_viewed_name, "Bob"), R.id.tv_view_date));

        // Bob goes offline: he is still listed once
        db.child("search").child(bob).child("status").setValue(false);
        settle();
        // Still 2: the status change added no second Bob row, and the deleted user stays out.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void eachUserIViewedIsCheckedAgainstTheirOwnDistance() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, true, 0, 51.52, -0.10);
        // The two filters differ in one value, and the two users are far apart: Bob sits near Ann,
        // and Cleo is on another continent.
        db.child("vip_preferences").child(bob).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Female", 10, 18, 99, 100, 250, true));
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, true, 0, 40.71, -74.00);
        db.child("vip_preferences").child(cleo).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Female", 100, 18, 99, 100, 250, true));
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        viewed(ann, bob, false);
        viewed(ann, cleo, false);
        Visitors screen = Robolectric.buildActivity(Visitors.class).setup().get();
        RecyclerView list = list(screen, MyViews.class, R.id.rv_views);
        waitUntil(() -> row(list, R.id.tv_viewed_name, "Bob") != null && row(list, R.id.tv_viewed_name, "Cleo") != null);

        row(list, R.id.tv_viewed_name, "Bob").performClick();
        idle();
        assertEquals(SelectedProfileView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(list, R.id.tv_viewed_name, "Cleo").performClick();
        idle();
        Intent refused = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), refused.getComponent().getClassName());
        // The refusal's "temporary" extra parses as an integer above 5000, so it carries Cleo's
        // large distance from Ann.
        assertTrue(Integer.parseInt(refused.getStringExtra("temporary")) > 5000);
    }

    @Test
    public void closedVisitorsListsChangeNoMore() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, false, 0, 51.53, -0.11);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        viewed(bob, ann, false);
        viewed(ann, bob, false);
        ActivityController<Visitors> controller = Robolectric.buildActivity(Visitors.class).setup();
        RecyclerView visitors = list(controller.get(), ViewedMe.class, R.id.rv_views);
        RecyclerView iViewed = list(controller.get(), MyViews.class, R.id.rv_views);
        View bobRow = visitorRow(controller.get(), "Bob");
        waitUntil(() -> row(iViewed, R.id.tv_viewed_name, "Bob") != null);
        // The adapters are kept so that the checks can show that the closed lists were neither
        // replaced nor changed.
        RecyclerView.Adapter<?> visitorsAdapter = visitors.getAdapter(), iViewedAdapter = iViewed.getAdapter();

        controller.pause().stop().destroy();
        viewed(cleo, ann, false);
        viewed(ann, cleo, false);
        db.child("user_profiles").child(bob).child("nickname").setValue("Rob");
        settle();

        // Same adapters with one row each, and Bob's old row still shows "Bob", so no later visit
        // or rename reached the closed screen.
        assertSame(visitorsAdapter, visitors.getAdapter());
        assertEquals(1, visitorsAdapter.getItemCount());
        assertSame(iViewedAdapter, iViewed.getAdapter());
        assertEquals(1, iViewedAdapter.getItemCount());
        assertEquals("Bob", text(bobRow, R.id.tv_viewed_name));
    }

    @Test
    public void aVisitorWithoutADistanceYetIsNotOpenedAndOneWithAnUnknownDistanceIs() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        String service = System.getProperty("distance_matrix_url");
        // Port 1 on loopback can't be reached, so no distance ever arrives for Bob's row.
        System.setProperty("distance_matrix_url", "http://127.0.0.1:1/distancematrix/json?");
        try {
            Visitors unreached = annOpensVisitors(false);
            viewed(bob, ann, false);
            RecyclerView list = list(unreached, ViewedMe.class, R.id.rv_views);
            waitUntil(() -> row(list, R.id.tv_viewed_name, "Bob") != null);
            settle();
            row(list, R.id.tv_viewed_name, "Bob").performClick();
            idle();
            // A row still waiting for its distance starts nothing when tapped.
            assertNull(shadowOf(unreached).getNextStartedActivity());
        } finally {
            // Restored in finally so that later steps and tests use the normal service address.
            System.setProperty("distance_matrix_url", service);
        }

        // Bob's location can't be read: the service answers with no distance
        db.child("user_profiles").child(bob).child("latitude").setValue("");
        // A new screen with the normal service, which answers with no distance; the tap still
        // opens the profile.
        Visitors screen = Robolectric.buildActivity(Visitors.class).setup().get();
        visitorRow(screen, "Bob").performClick();
        idle();
        assertEquals(SelectedProfileView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingWhomIViewedOpensTheirProfileAndDatesTheVisitDayFirst() throws Exception {
        String bob = signedIn("bob@example.com");
        // Bob is VIP but saved no filter, and Ann is not VIP, so the tap opens the normal profile.
        profile(bob, "Bob", "Male", 30, true, true, 0, 51.52, -0.10);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        viewed(ann, bob, false);
        Visitors screen = Robolectric.buildActivity(Visitors.class).setup().get();
        android.support.v7.widget.RecyclerView list = list(screen, MyViews.class, R.id.rv_views);
        waitUntil(() -> row(list, R.id.tv_viewed_name, "Bob") != null);

        row(list, R.id.tv_viewed_name, "Bob").performClick();
        idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectedProfileView.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra(string(R.string.pref_user_Id)));
        String today = new SimpleDateFormat("dd/MM/yyyy-", Locale.ENGLISH).format(new Date());
        // The visit date starts with today's date written day first.
        assertTrue(((String) read("views/" + bob + "/who_viewed_me/" + ann + "/date")).startsWith(today));

        // Bob saves a viewer filter later: the old tap opens nothing
        db.child("vip_preferences").child(bob).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Male", 100, 18, 99, 100, 250, true));
        idle();
        // Saving the filter after the tap starts no second screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tappingAVisitorOpensTheirProfileAndRecordsTheVisit() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        Visitors screen = annOpensVisitors(false);
        viewed(bob, ann, false);

        visitorRow(screen, "Bob").performClick();
        idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectedProfileView.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra(string(R.string.pref_user_Id)));
        // One tap writes both copies of the visit, with each copy's other_id naming the other
        // user.
        assertEquals(bob, read("views/" + ann + "/my_views/" + bob + "/other_id"));
        assertEquals(ann, read("views/" + bob + "/who_viewed_me/" + ann + "/other_id"));
        // The view count becomes 1 in both stores: a string in the profile and a number in
        // user_values.
        assertEquals("1", read("user_profiles/" + bob + "/view_count"));
        assertEquals(1L, ((Number) read("user_values/" + bob + "/view_count")).longValue());
        assertEquals(ann, read("view_notifications/" + bob + "/uid"));

        // A later, unrelated block opens nothing and counts no second visit
        db.child("blocked").child("u-x").child("blocked_list").child("u-y").setValue(new BlockedHelper("u-y", "me"));
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The later block leaves the count at "1", so the old tap is not counted twice.
        assertEquals("1", read("user_profiles/" + bob + "/view_count"));
    }

    @Test
    public void aVipVisitorsFilterDecidesAndAVipViewerGetsTheVipProfile() throws Exception {
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, true, 0, 51.53, -0.11);
        // Cleo's filter asks for "Male" viewers and Ann is female, so Cleo is refused.
        db.child("vip_preferences").child(cleo).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Male", 100, 18, 99, 100, 250, true));
        String dan = signedIn("dan@example.com");
        profile(dan, "Dan", "Male", 31, true, true, 0, 51.54, -0.13);
        // Ann is VIP here, which is why Dan opens as VipProfileView.
        Visitors screen = annOpensVisitors(true);
        viewed(cleo, ann, false);
        viewed(dan, ann, false);

        visitorRow(screen, "Cleo").performClick();
        idle();
        Intent refused = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals(cleo, refused.getStringExtra(string(R.string.pref_user_Id)));

        visitorRow(screen, "Dan").performClick();
        idle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(VipProfileView.class.getName(), opened.getComponent().getClassName());
        assertEquals(dan, opened.getStringExtra(string(R.string.pref_user_Id)));
    }

    @Test
    public void aVisitorIBlockedOpensBlockedAndAnyOtherVisitorTheirProfile() throws Exception {
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        String cleo = signedIn("cleo@example.com");
        profile(cleo, "Cleo", "Female", 29, true, false, 0, 51.53, -0.11);
        Visitors screen = annOpensVisitors(false);
        viewed(bob, ann, false);
        viewed(cleo, ann, false);
        // Only Ann's side of the block is written, marked "me", and that value is passed on as
        // blocked_by.
        db.child("blocked").child(ann).child("blocked_list").child(bob).setValue(new BlockedHelper(bob, "me"));

        visitorRow(screen, "Bob").performClick();
        idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Blocked.class.getName(), next.getComponent().getClassName());
        assertEquals("me", next.getStringExtra("blocked_by"));

        visitorRow(screen, "Cleo").performClick();
        idle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectedProfileView.class.getName(), opened.getComponent().getClassName());
        assertEquals(cleo, opened.getStringExtra(string(R.string.pref_user_Id)));

        // Ann unblocks Bob and later blocks him again: the old tap opens nothing
        db.child("blocked").child(ann).child("blocked_list").child(bob).setValue(null);
        idle();
        db.child("blocked").child(ann).child("blocked_list").child(bob).setValue(new BlockedHelper(bob, "me"));
        idle();
        // Lifting and writing the block again starts no screen from the earlier tap.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
