/*
 * Exercises the shout box that the SearchView, Search and Photos screens share: posting a shout
 * through its dialog, charging credits, and showing stored shouts with their shouter's title.
 * shout() builds the given screen, taps its shout button and submits text through the latest
 * dialog; the posting cases then read the shouts node and both copies of credit_amount. rounds()
 * checks that a repeated showShouts call rereads rather than appends, that the shouter title does
 * not follow later nickname edits, and that the screen's thread stops once the screen is
 * destroyed.
 */
package com.design.rdev.iamdating;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.ShoutHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class SearchShoutTest extends SearchAreaTestBase {

    /** Opens the screen, taps its shout button and submits the text. */
    private Dialog shout(Class<? extends android.app.Activity> from, String text) {
        android.app.Activity screen = Robolectric.buildActivity(from).setup().get();
        idle();
        clickText(screen.getWindow().getDecorView(), R.string.search_shout_button);
        // The dialog opened by the shout button is taken as the latest one shown, so nothing else
        // may open a dialog between the click and here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_shout_dialog_text)).setText(text);
        dialog.findViewById(R.id.btn_shout_submit).performClick();
        idle();
        return dialog;
    }

    @Test
    public void aVipPostsAShoutFor20CreditsTakenFromBothProfileNodes() throws Exception {
        // Worked costs: a VIP with 20 credits pays the 20 shown in tv_cost and ends at "0"; a
        // non-VIP with 49 posts nothing, while one with 50 ends at "0", so 50 is taken.
        String me = me("me@example.com", "Mia", "Female", 30, true, 20, 0, 0).getUser_Id();

        Dialog dialog = shout(SearchView.class, "Hello all");

        assertEquals("Cost: 20 credits", ((TextView) dialog.findViewById(R.id.tv_cost)).getText().toString());
        // Only one shout exists here, so the first child of shouts is the one just posted.
        Map<?, ?> shout = (Map<?, ?>) ((Map<?, ?>) read("shouts")).values().iterator().next();
        assertEquals("Hello all", shout.get("text"));
        assertEquals(me, shout.get("uid"));
        // Credits are stored as strings and must drop in both user_profiles and search.
        assertEquals("0", read("user_profiles/" + me + "/credit_amount"));
        assertEquals("0", read("search/" + me + "/credit_amount"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutVipTooFewCreditsPostNothing() throws Exception {
        String me = me("me@example.com", "Mia", "Female", 30, false, 49, 0, 0).getUser_Id();

        shout(SearchView.class, "Hello all");

        // A refused shout leaves the shouts node absent and the credits unchanged.
        assertEquals("You don't have enough credits", ShadowToast.getTextOfLatestToast());
        assertNull(read("shouts"));
        assertEquals("49", read("user_profiles/" + me + "/credit_amount"));
    }

    @Test
    public void aShoutFromPhotosTakesTheCreditsFromBothProfileNodes() throws Exception {
        String me = me("me@example.com", "Mia", "Female", 30, false, 50, 0, 0).getUser_Id();

        shout(Photos.class, "Hello all");

        assertEquals("0", read("user_profiles/" + me + "/credit_amount"));
        assertEquals("0", read("search/" + me + "/credit_amount"));
        // Nothing may be written at a top-level node named by the uid.
        assertNull(read(me));
    }

    private void shoutFromAnn(String text) {
        // Shouts are pushed straight into the database under uid u-ann, whose profile is written
        // beforehand so a title can show her nickname.
        db.child("shouts").push().setValue(new ShoutHelper("01/01/2026-10:00:00", text, "u-ann", ""));
        idle();
    }

    @Test
    public void eachShoutRoundReadsTheShoutsAfreshAndTheRoundsEndWithTheScreen() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        profile("u-ann", "Ann", "Female", 30, true, false, 0, 0, 0.1);
        shoutFromAnn("Hi");
        shoutFromAnn("Hello");

        // The newer SearchView and the older Search screen are put through the same rounds.
        rounds(Robolectric.buildActivity(SearchView.class).setup());
        rounds(Robolectric.buildActivity(Search.class).setup());
    }

    @Test
    public void aShoutByAUserWithNoSearchEntryIsShownWithoutItsShouter() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        // deleted-uid has no search record, so each screen must still show the quoted text but
        // leave the shouter title empty.
        db.child("shouts").push().setValue(new ShoutHelper("01/01/2026-10:00:00", "Still here", "deleted-uid", ""));

        for (Class<? extends Activity> type : List.of(SearchView.class, Search.class, Photos.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            TextView box = controller.get().findViewById(R.id.tv_shoutbox);
            waitUntil(() -> box.getText().toString().equals("\"Still here\""));
            idle();
            assertEquals("", ((TextView) controller.get().findViewById(R.id.tv_shouter_title)).getText().toString());
            controller.pause().stop().destroy();
        }
    }

    /** Two rounds of the screen's shout box, a later edit by the shouter, then the screen's end. */
    private void rounds(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        boolean older = screen instanceof Search;
        // text_list is the screen's own list of shout texts; the first round is done once it holds
        // one entry per stored shout.
        List<String> texts = older ? ((Search) screen).text_list : ((SearchView) screen).text_list;
        int shouts = ((Map<?, ?>) read("shouts")).size();
        waitUntil(() -> texts.size() == shouts);
        // Calling showShouts again starts another round by hand; the size staying equal shows the
        // list is rebuilt from a fresh read rather than appended to.
        if (older) ((Search) screen).showShouts(); else ((SearchView) screen).showShouts(); // the next round
        idle();
        assertEquals(shouts, texts.size());

        TextView title = screen.findViewById(R.id.tv_shouter_title);
        assertEquals("Ann " + string(R.string.shouter_title), title.getText().toString());
        // The nickname is changed after the title shows, and the title must keep the old name, so
        // the title is not updated live within a round; the old nickname is put back afterwards.
        db.child("search").child("u-ann").child("nickname").setValue("Annie");
        idle();
        assertEquals("Ann " + string(R.string.shouter_title), title.getText().toString());
        db.child("search").child("u-ann").child("nickname").setValue("Ann");

        // The screen's thread must stop after destroy, and a shout added after that must not reach
        // text_list.
        Thread thread = older ? ((Search) screen).thread : ((SearchView) screen).thread;
        controller.pause().stop().destroy();
        waitUntil(() -> !thread.isAlive());
        shoutFromAnn("Bye");
        assertEquals(shouts, texts.size());
    }
}
