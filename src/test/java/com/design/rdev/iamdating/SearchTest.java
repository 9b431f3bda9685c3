package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SearchTest extends SearchAreaTestBase {

    private String ann, far, old, tall, male, unverified;

    /** Me at 0,0 and six others; only Ann (female, 30, 175 cm, 11.1 km, verified) fits every criterion. */
    private void users() {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);
        ann = "u-ann";
        profile(ann, "Ann", "Female", 30, true, false, 0, 0, 0.1);
        db.child("search").child(ann).child("likes").setValue(7);
        db.child("search").child(ann).child("status").setValue(false);
        far = "u-far";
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

    private static RecyclerView list(SearchView screen) {
        return screen.findViewById(R.id.rv_search);
    }

    @Test
    public void criteriaSearchListsVerifiedMatchesOtherThanMeWithTheirDistance() throws Exception {
        users();
        SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
        waitUntil(() -> screen.UserIdList.size() == 6); // no saved search: every verified user, me included

        select(screen, R.id.sp_gender_spinner, 1);     // Female
        select(screen, R.id.sp_distance_spinner, 4);   // 50
        select(screen, R.id.sp_ageMin_spinner, 7);     // 25
        select(screen, R.id.sp_ageMax_spinner, 17);    // 35
        select(screen, R.id.sp_height_spinner_min, 4); // 160 cm
        select(screen, R.id.sp_height_spinner_max, 8); // 180 cm
        screen.findViewById(R.id.btn_search_action).performClick();

        waitUntil(() -> row(list(screen), R.id.tv_variable_distance, "11.1 km away") != null);
        settle();
        assertEquals(java.util.Collections.singletonList(ann), screen.UserIdList);
        View row = row(list(screen), R.id.tv_variable_nickname, "Ann");
        assertEquals("30", text(row, R.id.tv_variable_age));
        assertEquals("Friendship", text(row, R.id.tv_variable_lookingFor));
        assertEquals("7", text(row, R.id.tv_variable_likes));
        assertEquals(R.drawable.offline_bg, shadowOf(row.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, screen.findViewById(R.id.search_scroll_view).getVisibility());

        screen.findViewById(R.id.changeSearch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_scroll_view).getVisibility());
        assertEquals(View.GONE, list(screen).getVisibility());
    }

    @Test
    public void theDefaultListComesFromTheSavedSearchPreferences() throws Exception {
        users();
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

        ((EditText) screen.findViewById(R.id.et_search_nickname)).setText("Una");
        screen.findViewById(R.id.btn_search_action).performClick();

        waitUntil(() -> row(list(screen), R.id.tv_variable_nickname, "Una") != null);
        settle();
        assertEquals(java.util.Collections.singletonList(unverified), screen.UserIdList);
        assertNotNull(row(list(screen), R.id.tv_variable_distance, "11.1 km away"));
    }
}
