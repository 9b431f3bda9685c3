package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SentRequestsTest extends InteractionsTestBase {

    private String ann;

    /** Ann's request to a new user, as SelectedProfileView writes it, then as far as that user answered it. */
    private void annAsked(String email, String name, boolean pending, boolean rejected, boolean complete,
                          String option, String hints) {
        String other = signedIn(email);
        profile(other, name, "Female", 29, true, false, 0, 51.53, -0.11);
        db.child("interaction_requests").child(ann).child("sent").child(other)
                .setValue(new RequestHelper(DATE, ann, other, pending, rejected, complete, option, hints));
    }

    @Test
    public void eachSentRequestShowsItsStateAndHints() throws Exception {
        ann = signedIn("ann@example.com");
        Registration annProfile = profile(ann, "Ann", "Male", 27, true, false, 0, 51.50, -0.12);
        annAsked("bea@example.com", "Bea", true, false, false, "", "");
        annAsked("cat@example.com", "Cat", false, true, false, "", "");
        annAsked("dot@example.com", "Dot", false, false, false, "", "");
        annAsked("eve@example.com", "Eve", false, false, true, "Text me", "Jazz;Coffee");
        signedIn("ann@example.com");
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
        assertEquals(2, ((GridView) eve.findViewById(R.id.list_of_hints)).getAdapter().getCount());
    }
}
