/*
 * Robolectric tests for the sent-requests list on the Requests screen. They store the signed-in
 * sender's outgoing interaction requests in the database, open the screen, and check that each row
 * shows the state set by its pending, rejected and complete flags. The shared field ann holds the
 * sender's uid and is read by annAsked, so each test assigns it first. The second test checks that
 * remaking the tab's view lists each request once, and that after destroy no later write reaches
 * the cached prefs or the row views the test kept.
 */
package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SentRequestsTest extends InteractionsTestBase {

    /**
     * Sender uid, assigned at the start of each test before any annAsked call, because annAsked
     * writes under this user's sent branch.
     */
    private String ann;

    /** Ann's request to a new user, as SelectedProfileView writes it, then as far as that user answered it. */
    private String annAsked(String email, String name, boolean pending, boolean rejected, boolean complete,
                            String option, String hints) {
        // The receiver is created through signedIn, which returns its uid, so tests sign in as Ann
        // again afterwards before opening the screen.
        String other = signedIn(email);
        profile(other, name, "Female", 29, true, false, 0, 51.53, -0.11);
        // The request is keyed by the receiver's uid under the sender's sent branch, so a second
        // write for the same receiver replaces the first rather than adding a row.
        db.child("interaction_requests").child(ann).child("sent").child(other)
                .setValue(new RequestHelper(DATE, ann, other, pending, rejected, complete, option, hints));
        return other;
    }

    @Test
    public void eachSentRequestShowsItsStateAndHints() throws Exception {
        ann = signedIn("ann@example.com");
        Registration annProfile = profile(ann, "Ann", "Male", 27, true, false, 0, 51.50, -0.12);
        // The four flag sets give four row states: pending alone shows tv_pending, rejected alone
        // shows tv_rejected, all false shows the accepted block, and complete with an option and
        // hints shows the completion text, the response and the hints grid.
        String bea = annAsked("bea@example.com", "Bea", true, false, false, "", "");
        annAsked("cat@example.com", "Cat", false, true, false, "", "");
        annAsked("dot@example.com", "Dot", false, false, false, "", "");
        annAsked("eve@example.com", "Eve", false, false, true, "Text me", "Jazz;Coffee");
        signedIn("ann@example.com");
        // Ann's own profile is cached after the last sign-in and before the activity is built.
        cacheProfile(annProfile);

        Requests screen = Robolectric.buildActivity(Requests.class).setup().get();
        RecyclerView list = list(screen, SentRequests.class, R.id.rv_sent_requests);

        assertEquals(View.VISIBLE, loadedRow(list, R.id.tv_user_name, "Bea").findViewById(R.id.tv_pending).getVisibility());
        assertEquals(View.VISIBLE, loadedRow(list, R.id.tv_user_name, "Cat").findViewById(R.id.tv_rejected).getVisibility());
        assertEquals(View.VISIBLE, loadedRow(list, R.id.tv_user_name, "Dot").findViewById(R.id.cl_response_accepted).getVisibility());
        View eve = loadedRow(list, R.id.tv_user_name, "Eve");
        assertEquals(View.VISIBLE, eve.findViewById(R.id.tv_request_complete_text).getVisibility());
        assertEquals(string(R.string.her_response), text(eve, R.id.tv_response_title));
        assertEquals("Text me", text(eve, R.id.tv_response_message));
        assertEquals(View.VISIBLE, eve.findViewById(R.id.cl_text_me).getVisibility());
        // The hints value holds two semicolon-separated entries, so the grid adapter reports 2
        // items.
        assertEquals(2, ((GridView) eve.findViewById(R.id.list_of_hints)).getAdapter().getCount());

        // Bea accepts: her row shows it, its distance on the list's one queue
        int threads = volleyThreads();
        // Only pending changes; with rejected and complete still false, Bea's row should move to
        // the accepted state.
        db.child("interaction_requests").child(ann).child("sent").child(bea).child("pending").setValue(false);
        // The update arrives asynchronously, so the row is looked up again on every poll because a
        // rebind can attach it to a different view.
        waitUntil(() -> row(list, R.id.tv_user_name, "Bea") != null
                && row(list, R.id.tv_user_name, "Bea").findViewById(R.id.cl_response_accepted).getVisibility() == View.VISIBLE);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void backOnTheTabEachRequestShowsOnceAndOnceClosedNothingFollows() throws Exception {
        ann = signedIn("ann@example.com");
        Registration annProfile = profile(ann, "Ann", "Male", 27, true, false, 0, 51.50, -0.12);
        String bea = annAsked("bea@example.com", "Bea", true, false, false, "", "");
        // Cat is created without annAsked, so no request to her exists until after the tab is
        // reopened.
        String cat = signedIn("cat@example.com");
        profile(cat, "Cat", "Female", 29, true, false, 0, 51.54, -0.13);
        signedIn("ann@example.com");
        cacheProfile(annProfile);
        ActivityController<Requests> controller = Robolectric.buildActivity(Requests.class).setup();
        // Waiting for Bea's row makes sure the first view has loaded before the pause and resume.
        loadedRow(list(controller.get(), SentRequests.class, R.id.rv_sent_requests), R.id.tv_user_name, "Bea");

        // Ann comes back to the tab, whose view is made again, and then asks Cat
        controller.pause().resume();
        // Written only after resume, so Cat's request can reach the list only through the view
        // made again.
        db.child("interaction_requests").child(ann).child("sent").child(cat)
                .setValue(new RequestHelper(DATE, ann, cat, true, false, false, "", ""));
        // The list is fetched again because the earlier view was replaced.
        RecyclerView list = list(controller.get(), SentRequests.class, R.id.rv_sent_requests);
        loadedRow(list, R.id.tv_user_name, "Cat");
        View beaRow = loadedRow(list, R.id.tv_user_name, "Bea");
        // A count of 2 means Bea was not added a second time when the view was remade.
        assertEquals(2, list.getAdapter().getItemCount());

        // Once Requests is closed, neither Ann's profile, Bea's profile nor Bea's answer reaches it
        controller.pause().stop().destroy();
        // The nickname pref is removed first so that any write to it after destroy would show up
        // in the contains check below.
        prefs(R.string.profile_data).edit().remove(string(R.string.pref_nickname)).commit();
        db.child("user_profiles").child(ann).child("nickname").setValue("Annie");
        db.child("user_profiles").child(bea).child("nickname").setValue("Bee");
        db.child("interaction_requests").child(ann).child("sent").child(bea).child("pending").setValue(false);
        // Lets pending callbacks run so that the checks below see any late update.
        settle();
        assertFalse(prefs(R.string.profile_data).contains(string(R.string.pref_nickname)));
        // beaRow is the view kept from before destroy; its old name and visible pending label show
        // that neither update reached it.
        assertEquals("Bea", text(beaRow, R.id.tv_user_name));
        assertEquals(View.VISIBLE, beaRow.findViewById(R.id.tv_pending).getVisibility());
    }
}
