/*
 * Checks the two search screens, the newer SearchView and the older Search, against users written
 * straight into the database around a signed-in searcher at 0,0. users() seeds six others, of whom
 * only u-ann passes every criterion searchForAnn selects. Each case can then check which ids end
 * up in UserIdList or search_helper and which rows are bound in rv_search. distanceService swaps
 * in a local HTTP server for the distance lookup through a system property, so responses can be
 * scripted. Other cases cover nickname search, users added while a screen is open, row reuse while
 * scrolling, and opening a result's profile.
 */
package com.design.rdev.iamdating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed screen size keeps the number of rows laid out, and the scroll steps sized from the list
 * height, the same on every run.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SearchTest extends SearchAreaTestBase {

    /**
     * Ids of the seeded users, set in users() and compared with the ids the screens list.
     */
    private String ann, far, old, tall, male, unverified;

    /** Me at 0,0 and six others; only Ann (female, 30, 175 cm, 11.1 km, verified) fits every criterion. */
    private void users() {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        ann = "u-ann";
        // Others sit at longitude 0.1 on the equator, about 11.1 km from the searcher, since a
        // degree there is about 111 km.
        profile(ann, "Ann", "Female", 30, true, false, 0, 0, 0.1);
        // u-ann gets 7 likes and status false; her row must show that count and the offline
        // background.
        db.child("search").child(ann).child("likes").setValue(7);
        db.child("search").child(ann).child("status").setValue(false);
        far = "u-far";
        // Each other user breaks one criterion of searchForAnn: u-far at 1 degree is about 111 km
        // against 50, u-old is 45 against a maximum of 35, u-tall is 190 cm against 180, u-male by
        // gender, and u-unverified by passing false where the others pass true.
        profile(far, "Fay", "Female", 30, true, false, 0, 0, 1);
        old = "u-old";
        profile(old, "Ola", "Female", 45, true, false, 0, 0, 0.1);
        tall = "u-tall";
        profile(tall, "Tia", "Female", 30, true, false, 0, 0, 0.1);
        db.child("search").child(tall).child("height").setValue(190);
        male = "u-male";
        profile(male, "Max", "Male", 30, true, false, 0, 0, 0.1);
        unverified = "u-unverified";
        profile(unverified, "Una", "Female", 30, false, false, 0, 0, 0.1);
        idle();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.rv_search);
    }

    /** Female, 50 km, 25 to 35 years, 160 to 180 cm, then Search. */
    private static void searchForAnn(Activity screen) {
        // Indexes are positions in each spinner's list, with the trailing notes giving the value
        // each stands for.
        select(screen, R.id.sp_gender_spinner, 1);     // Female
        select(screen, R.id.sp_distance_spinner, 4);   // 50
        select(screen, R.id.sp_ageMin_spinner, 7);     // 25
        select(screen, R.id.sp_ageMax_spinner, 17);    // 35
        select(screen, R.id.sp_height_spinner_min, 4); // 160 cm
        select(screen, R.id.sp_height_spinner_max, 8); // 180 cm
        screen.findViewById(R.id.btn_search_action).performClick();
        idle();
    }

    /** Points the app at a distance service that gives every request this HTTP status and distance text; close() restores it. */
    private static AutoCloseable distanceService(int status, String text) throws Exception {
        // Port 0 lets the system pick a free local port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the same body, a minimal distance-matrix reply whose first
            // element's distance text is the given string, sent with the given status.
            byte[] body = ("{\"rows\":[{\"elements\":[{\"distance\":{\"text\":\"" + text + "\"}}]}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The old value of distance_matrix_url is kept so the returned closer can put it back
        // before stopping the server at once.
        String previous = System.setProperty("distance_matrix_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/?");
        return () -> {
            System.setProperty("distance_matrix_url", previous);
            server.stop(0);
        };
    }

    /** Taps Ann's row once it shows that distance. */
    private static void tapAnnOnceHerDistanceShows(SearchView screen, String distance) throws InterruptedException {
        // Both conditions are checked on every poll, so the wait ends only when a row shows the
        // nickname and that same row's distance text equals the expected one.
        waitUntil(() -> row(list(screen), R.id.tv_variable_nickname, "Ann") != null
                && distance.equals(text(row(list(screen), R.id.tv_variable_nickname, "Ann"), R.id.tv_variable_distance)));
        row(list(screen), R.id.tv_variable_nickname, "Ann").performClick();
    }

    /** Volley request queues alive in this process: each has one cache thread. */
    private static long distanceQueues() {
        // Counts live Volley cache dispatcher threads across the whole process; the scroll case
        // compares this count before and after scrolling.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread instanceof com.android.volley.CacheDispatcher).count();
    }

    @Test
    public void criteriaSearchListsVerifiedMatchesOtherThanMeWithTheirDistance() throws Exception {
        users();
        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
        // The six are the searcher, u-ann, u-far, u-old, u-tall and u-male.
        waitUntil(() -> screen.UserIdList.size() == 6); // no saved search: every verified user, me included

        searchForAnn(screen);

        // 0.1 degree of longitude on the equator is shown as "11.1 km away".
        waitUntil(() -> row(list(screen), R.id.tv_variable_distance, "11.1 km away") != null);
        settle();
        // Of the six only u-ann passes the criteria, and the searcher is left out although she
        // would also match them.
        assertEquals(java.util.Collections.singletonList(ann), screen.UserIdList);
        View row = row(list(screen), R.id.tv_variable_nickname, "Ann");
        assertEquals("30", text(row, R.id.tv_variable_age));
        assertEquals("Friendship", text(row, R.id.tv_variable_lookingFor));
        assertEquals("7", text(row, R.id.tv_variable_likes));
        // status false on u-ann's search record shows as the offline_bg background.
        assertEquals(R.drawable.offline_bg, shadowOf(row.getBackground()).getCreatedFromResId());
        // After a search the criteria panel is hidden; changeSearch shows it again and hides the
        // list.
        assertEquals(View.GONE, screen.findViewById(R.id.search_scroll_view).getVisibility());

        screen.findViewById(R.id.changeSearch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_scroll_view).getVisibility());
        assertEquals(View.GONE, list(screen).getVisibility());
    }

    @Test
    public void theDefaultListComesFromTheSavedSearchPreferences() throws Exception {
        users();
        // The saved preferences hold the same criteria as searchForAnn, so the list built on
        // opening should already be only u-ann.
        prefs(R.string.search_pref).edit()
                .putString(string(R.string.searc_pref_gender), "Female")
                .putInt(string(R.string.searc_pref_distance), 50)
                .putInt(string(R.string.searc_pref_ageMin), 25)
                .putInt(string(R.string.searc_pref_ageMax), 35)
                .putInt(string(R.string.searc_pref_heightMin), 160)
                .putInt(string(R.string.searc_pref_heightMax), 180)
                .apply();

        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();

        waitUntil(() -> row(list(screen), R.id.tv_variable_nickname, "Ann") != null);
        settle();
        assertEquals(java.util.Collections.singletonList(ann), screen.UserIdList);
    }

    @Test
    public void nicknameSearchListsThatUser() throws Exception {
        users();
        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
        waitUntil(() -> screen.UserIdList.size() == 6);

        EditText nickname = screen.findViewById(R.id.et_search_nickname);
        // Typing "Unaa" and then deleting its fourth character leaves "Una", so the search must
        // use the edited text.
        nickname.setText("Unaa");
        nickname.getText().delete(3, 4); // a typo put right
        screen.findViewById(R.id.btn_search_action).performClick();

        waitUntil(() -> row(list(screen), R.id.tv_variable_nickname, "Una") != null);
        settle();
        // A nickname search finds u-unverified, whom the criteria listing leaves out, and still
        // shows her distance.
        assertEquals(java.util.Collections.singletonList(unverified), screen.UserIdList);
        assertNotNull(row(list(screen), R.id.tv_variable_distance, "11.1 km away"));
    }

    @Test
    public void aNewMatchIsListedOnceAfterRepeatedSearchesAndNotAfterTheScreenCloses() throws Exception {
        users();
        ActivityController<SearchView> controller = Robolectric.buildActivity(SearchView.class).setup();
        SearchView screen = controller.get();
        waitUntil(() -> screen.UserIdList.size() == 6);
        searchForAnn(screen);
        waitUntil(() -> screen.UserIdList.size() == 1);
        // Reopening the criteria and searching again must not list u-ann twice.
        screen.findViewById(R.id.changeSearch).performClick();
        screen.findViewById(R.id.btn_search_action).performClick();
        waitUntil(() -> screen.UserIdList.size() == 1);
        settle();

        // A matching user written while the screen is open is appended after u-ann.
        profile("u-amy", "Amy", "Female", 30, true, false, 0, 0, 0.1);
        waitUntil(() -> screen.UserIdList.size() >= 2);
        settle();
        assertEquals(Arrays.asList(ann, "u-amy"), screen.UserIdList);

        // Once the screen is destroyed, a further matching user must not reach UserIdList.
        controller.pause().stop().destroy();
        profile("u-ada", "Ada", "Female", 30, true, false, 0, 0, 0.1);
        settle();
        assertEquals(Arrays.asList(ann, "u-amy"), screen.UserIdList);
    }

    @Test
    public void scrolledRowsShowOnlyTheirOwnUserAndShareOneDistanceQueue() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        // Fifteen users, u-10 to u-24, plus the searcher give sixteen ids, more rows than the
        // screen lays out at once.
        for (int i = 10; i < 25; i++) {
            profile("u-" + i, "N" + i, "Female", 30, true, false, 0, 0, 0.1);
        }
        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
        RecyclerView list = list(screen);
        waitUntil(() -> screen.UserIdList.size() == 16 && list.getChildCount() > 0);
        settle();
        java.util.List<String> shownFirst = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The ids shown before scrolling are recorded through each child's adapter position.
            shownFirst.add(screen.UserIdList.get(list.getChildAdapterPosition(list.getChildAt(i))));
        }
        long queues = distanceQueues();

        // Thirty steps of a fifth of the list height scroll six list heights in all, enough to
        // move the first visible row off position 0.
        for (int i = 0; i < 30; i++) { // the user scrolls to the end
            list.scrollBy(0, list.getHeight() / 5);
        }
        settle();
        assertNotEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        // An unchanged count of cache threads means binding new rows made no new request queues.
        assertEquals(queues, distanceQueues());

        // the users shown before the scroll change: no row now on screen takes on their likes
        for (String user : shownFirst) {
            db.child("search").child(user).child("likes").setValue(99);
        }
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("0", text(list.getChildAt(i), R.id.tv_variable_likes));
        }
    }

    @Test
    public void aFailedDistanceStillLetsARowOpenAndShowsTheOlderScreenWhole() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        profile("u-ann", "Ann", "Female", 30, true, true, 0, 0, 0.1);

        // A 500 reply with empty text must leave the row reading "Distance unknown" yet still able
        // to open the profile; leaving the try block restores the URL and stops the server.
        try (AutoCloseable service = distanceService(500, "")) {
            SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
            tapAnnOnceHerDistanceShows(screen, "Distance unknown");
            idle();
            assertEquals(SelectedProfileView.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

            Search older = Robolectric.buildActivity(Search.class).setup().get();
            // The older screen must also finish building, seen when its info bar button turns
            // visible.
            waitUntil(() -> older.findViewById(R.id.btn_show_info_bar).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aUserUnderAKilometreAwayIsFoundAndPassesAVipsDistanceFilter() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        // 0.0076 degree of longitude is about 0.85 km; the service answers "850 m", which the row
        // shows as "850 m away".
        profile("u-ann", "Ann", "Female", 30, true, true, 0, 0, 0.0076);
        // u-ann is a VIP with a saved viewer filter, and both screens must still list her after
        // searchForAnn at under a kilometre.
        db.child("vip_preferences").child("u-ann").child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Female", 1, 18, 40, 150, 200, true));

        try (AutoCloseable service = distanceService(200, "850 m")) {
            SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
            tapAnnOnceHerDistanceShows(screen, "850 m away");
            idle();
            assertEquals(SelectedProfileView.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

            searchForAnn(screen);
            waitUntil(() -> screen.UserIdList.size() == 1);

            Search older = Robolectric.buildActivity(Search.class).setup().get();
            searchForAnn(older);
            waitUntil(() -> older.search_helper.size() == 1);
        }
    }

    @Test
    public void theOlderSearchScreenSearchesOnAWifiOnlyDeviceAndKeepsEarlierMatches() throws Exception {
        users();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network info and a connected Wi-Fi network make the device Wi-Fi only.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Search screen = Robolectric.buildActivity(Search.class).setup().get();

        searchForAnn(screen);
        waitUntil(() -> screen.search_helper.size() == 1);
        // A repeated identical search must leave one match, and a matching user added later joins
        // it, giving two rows.
        searchForAnn(screen);
        waitUntil(() -> screen.search_helper.size() == 1);
        settle();
        profile("u-amy", "Amy", "Female", 30, true, false, 0, 0, 0.1);
        waitUntil(() -> screen.search_helper.size() >= 2);
        settle();

        assertEquals(2, screen.search_helper.size());
        assertNotNull(row(list(screen), R.id.tv_variable_nickname, "Ann"));
        assertNotNull(row(list(screen), R.id.tv_variable_nickname, "Amy"));
    }

    @Test
    public void aResultOnTheOlderSearchScreenOpensItsProfileOnce() throws Exception {
        users();
        // The searcher's id comes from the profile_data preferences that me() stores.
        String me = prefs(R.string.profile_data).getString(string(R.string.pref_user_Id), "");
        // u-far is blocked and u-ann made a VIP with no saved viewer filter before searching, and
        // tapping her row must still open her profile.
        db.child("blocked").child(me).child("blocked_list").child(far).setValue(new BlockedHelper(far, "me"));
        db.child("search").child(ann).child("vip").setValue(true); // no viewer filter saved
        db.child("user_values").child(ann).child("like_count").setValue(3);
        Search screen = Robolectric.buildActivity(Search.class).setup().get();
        searchForAnn(screen);
        waitUntil(() -> row(list(screen), R.id.tv_variable_nickname, "Ann") != null);

        row(list(screen), R.id.tv_variable_nickname, "Ann").performClick();
        idle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectedProfileView.class.getName(), opened.getComponent().getClassName());
        assertEquals(ann, opened.getStringExtra(string(R.string.pref_user_Id)));
        // Opening her profile sets view_count in user_values to the number 1, and the copy in
        // search to the string "1".
        assertEquals(1L, ((Number) read("user_values/" + ann + "/view_count")).longValue());

        // later changes to blocks or her filter do not open her again
        db.child("blocked").child(me).child("blocked_list").child(old).setValue(new BlockedHelper(old, "me"));
        // A saved viewer filter is written only now, after her profile has opened.
        db.child("vip_preferences").child(ann).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Female", 50, 18, 40, 150, 200, false));
        idle();
        // No further activity and a view_count still at "1" show the later writes did not count as
        // another opening.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("1", read("search/" + ann + "/view_count"));
    }
}
