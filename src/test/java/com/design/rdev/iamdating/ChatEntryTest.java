/*
 * Tests the chat lobby's entrance gate. The first entry writes a chat_users_data record. Users
 * under 18 and banned users get a toast and no rooms screen, and a lifted ban lets a user in
 * again. pressEntrance returns null when the lobby started no rooms screen, which is how each test
 * detects a refusal.
 */
package com.design.rdev.iamdating;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ChatEntryTest extends ChatTestBase {

    private static final String BANNED = "You have been banned from chat, contact administrator";

    @Test
    public void theFirstEntryMakesTheChatProfileAndABannedUserStaysOut() {
        String ann = chatUser("ann@example.com", "Ann", "Female", 30, false);
        assertNotNull(pressEntrance(lobby()));
        assertEquals("Chat profile creation successful", ShadowToast.getTextOfLatestToast());
        Map<?, ?> profile = (Map<?, ?>) read("chat_users_data/" + ann);
        assertEquals("Ann_chat", profile.get("nickname"));
        assertEquals(false, profile.get("banned"));

        String bob = chatUser("bob@example.com", "Bob", "Male", 25, true);
        assertNotNull(pressEntrance(lobby()));
        // The ban is written straight to the database after Bob's chat profile exists, so the next
        // lobby must find it without any help from the app.
        db.child("chat_users_data/" + bob + "/banned").setValue(true); // the administrator's ban

        Chat lobby = lobby();
        // Opening the lobby already shows the ban toast. Resetting it makes the assertion after
        // the press prove that the press shows the toast again.
        assertEquals(BANNED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(pressEntrance(lobby));
        assertEquals(BANNED, ShadowToast.getTextOfLatestToast());
        assertEquals(true, read("chat_users_data/" + bob + "/banned"));
    }

    @Test
    public void aUserUnder18GetsNoChatProfileAndStaysInTheLobby() {
        String kid = chatUser("kid@example.com", "Kid", "Male", 17, false);

        // At 17 the user is under the age limit, so no rooms screen starts and no chat profile is
        // written.
        assertNull(pressEntrance(lobby()));

        assertEquals("Chat has an age restriction", ShadowToast.getTextOfLatestToast());
        assertNull(read("chat_users_data/" + kid));
    }

    @Test
    public void aNewChatUserWhoNeverStyledTakesTheDefaultColours() {
        String ann = chatUser("ann@example.com", "Ann", "Female", 30, false);

        pressEntrance(lobby());

        Map<?, ?> profile = (Map<?, ?>) read("chat_users_data/" + ann);
        // chatUser cleared chat_profile_data, so the new profile takes black text and message
        // colours on white, stored as comma-separated RGB triples.
        assertEquals("0,0,0", profile.get("textColor"));
        assertEquals("255,255,255", profile.get("background_color"));
        assertEquals("0,0,0", profile.get("message_text_color"));
    }

    @Test
    public void aLiftedBanLetsTheUserBackIn() {
        String bob = chatUser("bob@example.com", "Bob", "Male", 25, false);
        pressEntrance(lobby());
        db.child("chat_users_data/" + bob + "/banned").setValue(true);
        assertNull(pressEntrance(lobby()));

        db.child("chat_users_data/" + bob + "/banned").setValue(false);

        assertNotNull(pressEntrance(lobby()));
    }

    @Test
    public void aTapBeforeTheProfileHasArrivedIsIgnoredAndTheNextOneEnters() {
        chatUser("ann@example.com", "Ann", "Female", 30, false);
        // There is no idle here, so the profile reply is still pending at the first press, which
        // does nothing. pressEntrance's own idle delivers the reply, so the second press enters.
        Chat lobby = Robolectric.buildActivity(Chat.class).create().start().resume().get(); // the profile's reply still on its way

        assertNull(pressEntrance(lobby));
        assertNotNull(pressEntrance(lobby));
    }

    @Test
    public void aLobbyThatIsGoneHearsNoMoreOfTheProfileOrTheBan() {
        String bob = chatUser("bob@example.com", "Bob", "Male", 25, false);
        ActivityController<Chat> lobby = Robolectric.buildActivity(Chat.class).setup();
        idle();
        pressEntrance(lobby.get());
        // Once the lobby is destroyed, the later country change and ban must reach neither the
        // toast nor either preference cache.
        lobby.pause().stop().destroy();
        ShadowToast.reset();

        db.child("user_profiles/" + bob + "/country").setValue("Elsewhere");
        db.child("chat_users_data/" + bob + "/banned").setValue(true);
        idle();

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Country", prefs(R.string.chat_profile_data).getString(string(R.string.chat_profile_country), null));
        assertEquals(false, prefs(R.string.profile_data).getBoolean(string(R.string.is_banned_from_chat), false));
    }
}
