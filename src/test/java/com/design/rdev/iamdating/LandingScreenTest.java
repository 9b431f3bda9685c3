/*
 * Tests the landing hub that landOn builds. It shows the profile's welcome, balance and type, the
 * message, visitor, like, favourite and request counters, the chat online count and the newest
 * shout with its author's name and photo, and caches some of these values in preferences. Each
 * button in GATED opens its screen for a verified user and the verification screen otherwise,
 * while the two purchase buttons open for both; a chat maintenance flag reroutes the chat button.
 * Other tests cover going back offline, the help toast, and that the hub's listeners and refresh
 * thread stop once it is destroyed.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.design.rdev.iamdating.Utils.ShoutHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingScreenTest extends LandingTestBase {

    /**
     * A LinkedHashMap keeps insertion order, so the taps run in the same order each time; each
     * entry pairs a hub button id with the screen it should open.
     */
    private static final Map<Integer, Class<?>> GATED = new LinkedHashMap<>();

    static {
        GATED.put(R.id.ibtn_to_profile, UserScreen.class);
        GATED.put(R.id.ibtn_to_search, SearchView.class);
        GATED.put(R.id.ibtn_to_photos, Photos.class);
        GATED.put(R.id.ibtn_to_chat, Chat.class);
        GATED.put(R.id.ibtn_to_messages, Messages.class);
        GATED.put(R.id.ibtn_to_visitors, Visitors.class);
        GATED.put(R.id.ibtn_to_likes, LikesScreen.class);
        GATED.put(R.id.ibtn_to_favorites, FavsScreen.class);
        GATED.put(R.id.ibtn_to_requests, Requests.class);
        GATED.put(R.id.ibtn_to_shouts, ShoutFeedActivity.class);
        GATED.put(R.id.ibtn_to_settings, AppSettings.class);
    }

    /**
     * Compares class names only, taken from the component the started intent names.
     */
    private void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /**
     * Gives the shouter both a profile and a photo under search, then pushes one shout by that
     * uid, so the hub has a name and a picture to show with it.
     */
    private void maxShouts(String text) throws Exception {
        profile("max-uid", "Max", "Male", 33, true, false, 0, 51.6, -0.2);
        db.child("search/max-uid/photo_url").setValue(photo());
        db.child("shouts").push().setValue(new ShoutHelper("01/02/2026-10:00:00", text, "max-uid", ""));
    }

    @Test
    public void theHubShowsTheProfileItsCountersAndAShout() throws Exception {
        landOn(true);
        maxShouts("Hello all");
        View hubView = landing.getWindow().getDecorView();

        assertEquals("Welcome, Lea!", text(hubView, R.id.tv_welcome_text));
        assertEquals("Balance: \n120 credits", text(hubView, R.id.tv_credits_remaining));
        assertEquals("Profile:\n basic", text(hubView, R.id.tv_profile_type));
        // The nickname and verified flag are cached in the profile_data preferences.
        assertEquals("Lea", prefs(R.string.profile_data).getString("pref_nickname", null));
        assertTrue(prefs(R.string.profile_data).getBoolean("pref_verified", false));

        assertEquals("3", text(hubView, R.id.tv_messages_count));
        assertEquals("4", text(hubView, R.id.tv_visitors_count));
        assertEquals("5", text(hubView, R.id.tv_likes_count));
        assertEquals("6", text(hubView, R.id.tv_favorites_count));
        assertEquals("7", text(hubView, R.id.tv_requests_count));
        // The likes counter shown as 5 is also cached as pref_invisibleLikesCount.
        assertEquals(5, prefs(R.string.profile_data).getInt("pref_invisibleLikesCount", 0));
        assertEquals("9 online", text(hubView, R.id.tv_chat_online));

        // The quoted shout text and the shouter's photo arrive asynchronously, so both are awaited
        // rather than read once.
        waitUntil(() -> text(hubView, R.id.tv_shoutbox).equals("\"Hello all\""));
        assertEquals("Max says:", text(hubView, R.id.tv_shouter_title));
        waitUntil(() -> ((ImageView) landing.findViewById(R.id.shouter_image)).getDrawable() != null);
    }

    @Test
    public void eachButtonOpensItsScreenAndChatUnderMaintenanceOpensTheMaintenanceScreen() {
        landOn(true);

        // tap returns the intent the button started, which assertOpens checks against the mapped
        // screen.
        GATED.forEach((button, screen) -> assertOpens(screen, tap(button)));
        assertOpens(BuyVip.class, tap(R.id.btn_get_vip));
        assertOpens(BuyCredits.class, tap(R.id.btn_get_credits));
        // Tapping through every button leaves view_count at 0.
        assertEquals(0L, read("user_values/" + uid + "/view_count"));

        // The hub copies the flag into the maintenance_values preferences and from then on sends
        // the chat button to the maintenance screen.
        db.child("maintenance/chat").setValue(true);
        idle();
        assertTrue(prefs(R.string.maintenance_values).getBoolean("maintenance_chat", false));
        assertOpens(ChatMaintenanceScreen.class, tap(R.id.ibtn_to_chat));
    }

    @Test
    public void anUnverifiedUserIsSentToVerificationButMayStillBuy() {
        // landOn(false) gives an unverified user, for whom every gated button leads to
        // Verification.
        landOn(false);

        GATED.keySet().forEach(button -> assertOpens(Verification.class, tap(button)));
        assertOpens(BuyVip.class, tap(R.id.btn_get_vip));
        assertOpens(BuyCredits.class, tap(R.id.btn_get_credits));
    }

    @Test
    public void backSetsTheUserOfflineAndReturnsToLogin() {
        landOn(true);

        landing.onBackPressed();
        // The started intent is read before the hub is destroyed; the offline writes are checked
        // only after destruction.
        Intent started = shadowOf(landing).getNextStartedActivity();
        hub.pause().stop().destroy();
        idle();

        assertOpens(LoginScreen.class, started);
        // Both the profile and the search entry go offline and both get a last_time_online, the
        // search one as a non-empty string.
        assertEquals(false, read("user_profiles/" + uid + "/status"));
        assertEquals(false, read("search/" + uid + "/status"));
        assertNotNull(read("user_profiles/" + uid + "/last_time_online"));
        assertFalse(((String) read("search/" + uid + "/last_time_online")).isEmpty());
    }

    @Test
    public void helpOnlyShowsAToast() {
        landOn(true);

        // Help starts no screen, so tap returns null, and only the toast appears.
        assertNull(tap(R.id.ibtn_to_help));
        assertEquals("Unavailable on beta testing version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHubStopsListeningOnceItHasWhatItNeeds() throws Exception {
        landOn(true);
        maxShouts("Hi");
        View hubView = landing.getWindow().getDecorView();
        waitUntil(() -> text(hubView, R.id.tv_shouter_title).equals("Max says:"));

        // Renaming the shouter after the name has shown leaves the title as it was, so the name is
        // read once rather than followed.
        db.child("search/max-uid/nickname").setValue("Maximilian");
        idle();
        assertEquals("Max says:", text(hubView, R.id.tv_shouter_title));

        hub.pause().stop().destroy();
        // Once the hub is destroyed, a new likes count of 50 no longer reaches the cached count,
        // which stays 5.
        db.child("user_values/" + uid + "/likes_count").setValue(50);
        idle();
        assertEquals(5, prefs(R.string.profile_data).getInt("pref_invisibleLikesCount", 0));
    }

    @Test
    public void aShoutByAUserWithNoSearchEntryIsShownWithoutItsShouter() throws Exception {
        landOn(true);
        // This shout's uid has no search entry, yet the shout text still appears and the shouter
        // title stays empty.
        db.child("shouts").push().setValue(new ShoutHelper("01/02/2026-10:00:00", "Still here", "deleted-uid", ""));
        View hubView = landing.getWindow().getDecorView();

        waitUntil(() -> text(hubView, R.id.tv_shoutbox).equals("\"Still here\""));
        assertEquals("", text(hubView, R.id.tv_shouter_title));
    }

    @Test
    public void theShoutBoxKeepsOneListenerAndTheHubStopsItsWorkWhenDestroyed() throws Exception {
        landOn(true);
        maxShouts("Hi");
        waitUntil(() -> text(landing.getWindow().getDecorView(), R.id.tv_shoutbox).equals("\"Hi\""));
        // the refresh thread's next round
        landing.showShouts();
        idle();
        // Calling showShouts again, as a refresh round does, must not add a second listener: a
        // shout pushed afterwards appears exactly once in text_list.
        db.child("shouts").push().setValue(new ShoutHelper("01/02/2026-10:05:00", "Again", "max-uid", ""));
        idle();
        assertEquals(1, Collections.frequency(landing.text_list, "Again"));

        // The refresh thread is captured before destruction and must end within five seconds of
        // it.
        Thread refresh = landing.thread;
        hub.pause().stop().destroy();
        refresh.join(5000);
        assertFalse(refresh.isAlive());
        // Writes made after destruction reach neither the shout list nor the maintenance
        // preference.
        db.child("shouts").push().setValue(new ShoutHelper("01/02/2026-10:10:00", "Late", "max-uid", ""));
        db.child("maintenance/chat").setValue(true);
        idle();
        assertFalse(landing.text_list.contains("Late"));
        assertFalse(prefs(R.string.maintenance_values).getBoolean("maintenance_chat", false));
    }
}
