package com.design.rdev.iamdating;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_shout_dialog_text)).setText(text);
        dialog.findViewById(R.id.btn_shout_submit).performClick();
        idle();
        return dialog;
    }

    @Test
    public void aVipPostsAShoutFor20CreditsTakenFromBothProfileNodes() throws Exception {
        String me = me("me@example.com", "Mia", "Female", 30, true, 20, 0, 0).getUser_Id();

        Dialog dialog = shout(SearchView.class, "Hello all");

        assertEquals("Cost: 20 credits", ((TextView) dialog.findViewById(R.id.tv_cost)).getText().toString());
        Map<?, ?> shout = (Map<?, ?>) ((Map<?, ?>) read("shouts")).values().iterator().next();
        assertEquals("Hello all", shout.get("text"));
        assertEquals(me, shout.get("uid"));
        assertEquals("0", read("user_profiles/" + me + "/credit_amount"));
        assertEquals("0", read("search/" + me + "/credit_amount"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutVipTooFewCreditsPostNothing() throws Exception {
        String me = me("me@example.com", "Mia", "Female", 30, false, 49, 0, 0).getUser_Id();

        shout(SearchView.class, "Hello all");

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
        assertNull(read(me));
    }
}
