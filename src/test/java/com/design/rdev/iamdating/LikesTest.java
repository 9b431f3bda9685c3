package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LikesTest extends InteractionsTestBase {

    private String ann, bob;

    /** A like as SelectedProfileView writes it: the liker's myLikes copy, visible, and the liked user's who_liked_me copy, hidden. */
    private void liked(String liker, String liked) {
        db.child("likes").child(liker).child("myLikes").child(liked).setValue(new LikesHelper(liked, DATE, true));
        db.child("likes").child(liked).child("who_liked_me").child(liker).setValue(new LikesHelper(liker, DATE, false));
        idle();
    }

    /** Bob liked Ann; Ann, with her likes count cached as LandingScreen caches it, opens LikesScreen. */
    private LikesScreen bobLikedAnn(boolean annIsVip, int annCredits) {
        bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, annIsVip, annCredits, 51.50, -0.12));
        liked(bob, ann);
        db.child("user_values").child(ann).child("likes_count").setValue(1);
        prefs(R.string.profile_data).edit().putInt(string(R.string.pref_invisibleLikesCount), 1).commit();
        return Robolectric.buildActivity(LikesScreen.class).setup().get();
    }

    private View likerRow(LikesScreen screen) throws InterruptedException {
        return loadedRow(list(screen, LikedMe.class, R.id.rv_likes), R.id.tv_nickname, "Bob");
    }

    @Test
    public void aHiddenLikerIsRevealedFor50Credits() throws Exception {
        LikesScreen screen = bobLikedAnn(false, 60);
        View row = likerRow(screen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_hidden).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cl_visible).getVisibility());

        row.findViewById(R.id.btn_reveal).performClick();
        idle();

        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(true, read("likes/" + ann + "/who_liked_me/" + bob + "/visible"));
        assertEquals("10", read("user_profiles/" + ann + "/credit_amount"));
        assertEquals("10", read("search/" + ann + "/credit_amount"));
        assertEquals(0L, ((Number) read("user_values/" + ann + "/likes_count")).longValue());
    }

    @Test
    public void withTooFewCreditsRevealOpensBuyCreditsAndSubscribeOpensBuyVip() throws Exception {
        LikesScreen screen = bobLikedAnn(false, 40);
        View row = likerRow(screen);

        row.findViewById(R.id.btn_reveal).performClick();
        assertEquals(BuyCredits.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(BuyVip.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertEquals(false, read("likes/" + ann + "/who_liked_me/" + bob + "/visible"));
        assertEquals("40", read("user_profiles/" + ann + "/credit_amount"));
    }

    @Test
    public void aVipSeesEveryLiker() throws Exception {
        LikesScreen screen = bobLikedAnn(true, 0);
        View row = likerRow(screen);

        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cl_hidden).getVisibility());
        assertEquals(true, read("likes/" + ann + "/who_liked_me/" + bob + "/visible"));
    }

    @Test
    public void iLikedListsWhomILiked() throws Exception {
        bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        liked(ann, bob);

        LikesScreen screen = Robolectric.buildActivity(LikesScreen.class).setup().get();

        RecyclerView list = list(screen, MyLikes.class, R.id.rv_my_likes);
        View row = loadedRow(list, R.id.tv_nickname, "Bob");
        assertEquals(DATE, text(row, R.id.tv_date));
        assertEquals("2.6 km away", text(row, R.id.tv_distance));
    }
}
