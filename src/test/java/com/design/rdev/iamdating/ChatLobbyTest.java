/*
 * Tests what the chat lobby shows and lets a user do: the entrance matching the VIP flag, the
 * nickname and country, the style editor, and the moderator application dialog. Style colours are
 * picked by spinner position. They are checked on the preview views and as comma-separated RGB
 * strings in chat_profile_data. Applications land under developers_messages/mod_applications,
 * keyed by uid.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatLobbyTest extends ChatTestBase {

    /**
     * Opens the dialog, fills in the name and reason, and sends. The dialog is returned so callers
     * can check whether it stayed open.
     */
    private static Dialog applyForModerator(Chat lobby, String name, String reason) {
        lobby.findViewById(R.id.btn_apply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mod_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_reason)).setText(reason);
        dialog.findViewById(R.id.btn_send_apply).performClick();
        idle();
        return dialog;
    }

    @Test
    public void theLobbyShowsWhoIAmTheRightEntranceAStyleEditorAndTakesModApplications() {
        chatUser("bob@example.com", "Bob", "Male", 25, false);
        // Bob is not VIP, so only the basic entrance shows. Ann, below, is VIP and gets the
        // opposite.
        Chat basic = lobby();
        assertEquals(View.VISIBLE, basic.findViewById(R.id.cl_basic_entrance).getVisibility());
        assertEquals(View.GONE, basic.findViewById(R.id.cl_vip_entrance).getVisibility());

        String ann = chatUser("ann@example.com", "Ann", "Female", 30, true);
        Chat lobby = lobby();
        assertEquals("Ann_chat", text(lobby.getWindow().getDecorView(), R.id.tv_nickname_value));
        assertEquals("Country", text(lobby.getWindow().getDecorView(), R.id.tv_country_value));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.cl_vip_entrance).getVisibility());
        assertEquals(View.GONE, lobby.findViewById(R.id.cl_basic_entrance).getVisibility());

        lobby.findViewById(R.id.btn_change_style).performClick();
        // Positions 2, 4 and 3 are tied to the red, blue and green asserted next, so reordering a
        // spinner's items breaks this test.
        select(lobby, R.id.color_spinner, 2);
        select(lobby, R.id.bg_spinner, 4);
        select(lobby, R.id.text_color_spinner, 3);
        TextView nickname = lobby.findViewById(R.id.tv_example_nickname);
        assertEquals(Color.rgb(229, 57, 53), nickname.getCurrentTextColor());
        assertEquals(Color.rgb(30, 136, 229), ((ColorDrawable) nickname.getBackground()).getColor());
        assertEquals(Color.rgb(67, 160, 71), ((TextView) lobby.findViewById(R.id.tv_example_message)).getCurrentTextColor());
        Map<String, ?> style = prefs(R.string.chat_profile_data).getAll();
        assertEquals("229,57,53", style.get(lobby.getString(R.string.chat_profile_txt_color)));
        assertEquals("30,136,229", style.get(lobby.getString(R.string.chat_profile_bg_color)));
        assertEquals("67,160,71", style.get(lobby.getString(R.string.chat_profile_msg_color)));

        applyForModerator(lobby, "AnnTheMod", "I keep order");
        Map<?, ?> application = (Map<?, ?>) read("developers_messages/mod_applications/" + ann);
        assertEquals("AnnTheMod", application.get("mod_name"));
        assertEquals("I keep order", application.get("reason"));
        assertEquals(ann, application.get("uid"));
    }

    @Test
    public void aModeratorNameShorterThanSixCharactersIsRefusedAndMarked() {
        String bob = chatUser("bob@example.com", "Bob", "Male", 25, false);
        Chat lobby = lobby();

        // "Bobby" has five characters, one short of six. The name label turns red, the dialog
        // stays open and nothing is written.
        Dialog dialog = applyForModerator(lobby, "Bobby", "Please");

        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.tv_mod_name)).getCurrentTextColor());
        assertTrue(dialog.isShowing());
        assertNull(read("developers_messages/mod_applications/" + bob));
    }
}
