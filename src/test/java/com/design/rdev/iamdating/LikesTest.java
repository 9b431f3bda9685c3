/*
 * Tests LikesScreen's two tabs, LikedMe and MyLikes, against the likes, user_values, user_profiles
 * and search branches of the database. liked writes both copies of a like, and bobLikedAnn builds
 * a screen where Bob's like of Ann starts hidden. The first three tests cover revealing that like:
 * paying 50 credits, being sent to BuyCredits or BuyVip when credits run short, and seeing it for
 * free as a VIP. The last two check the MyLikes rows, and that rebinding or remaking the tabs adds
 * no queues or duplicate rows. They also check that a destroyed screen ignores later database
 * changes.
 */
package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LikesTest extends InteractionsTestBase {

    /**
     * Uids returned by signedIn, set again by each test before use.
     */
    private String ann, bob;
    /**
     * Kept in a field so the last test can pause, resume and destroy the same screen that
     * bobLikedAnn built.
     */
    private ActivityController<LikesScreen> controller;

    /** A like as SelectedProfileView writes it: the liker's myLikes copy, visible, and the liked user's who_liked_me copy, hidden. */
    private void liked(String liker, String liked) {
        // The liker's own copy is written with visible true.
        db.child("likes").child(liker).child("myLikes").child(liked).setValue(new LikesHelper(liked, DATE, true));
        // The liked user's copy starts with visible false, which is the flag a reveal turns true.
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
        // Both the database likes_count and the cached invisible count start at 1, so a reveal is
        // expected to bring the database count down to 0.
        db.child("user_values").child(ann).child("likes_count").setValue(1);
        prefs(R.string.profile_data).edit().putInt(string(R.string.pref_invisibleLikesCount), 1).commit();
        controller = Robolectric.buildActivity(LikesScreen.class).setup();
        return controller.get();
    }

    /**
     * Waits through loadedRow until the LikedMe list has bound a row whose nickname reads Bob.
     */
    private View likerRow(LikesScreen screen) throws InterruptedException {
        return loadedRow(list(screen, LikedMe.class, R.id.rv_likes), R.id.tv_nickname, "Bob");
    }

    @Test
    public void aHiddenLikerIsRevealedFor50Credits() throws Exception {
        // Ann starts with 60 credits, so the 50-credit reveal leaves 10.
        LikesScreen screen = bobLikedAnn(false, 60);
        View row = likerRow(screen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_hidden).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cl_visible).getVisibility());

        row.findViewById(R.id.btn_reveal).performClick();
        idle();

        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(true, read("likes/" + ann + "/who_liked_me/" + bob + "/visible"));
        // The new balance is written as the string "10", to both user_profiles and search.
        assertEquals("10", read("user_profiles/" + ann + "/credit_amount"));
        assertEquals("10", read("search/" + ann + "/credit_amount"));
        // read returns a boxed Number, so it is compared as a long.
        assertEquals(0L, ((Number) read("user_values/" + ann + "/likes_count")).longValue());
    }

    @Test
    public void withTooFewCreditsRevealOpensBuyCreditsAndSubscribeOpensBuyVip() throws Exception {
        // With 40 credits, below the cost of 50, reveal opens BuyCredits instead of paying, so
        // visible stays false and the balance stays "40".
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
        // A VIP with 0 credits still gets the row shown and visible written as true, with no
        // payment.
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
        // This time Ann is the liker, so Bob appears in her MyLikes tab.
        liked(ann, bob);

        LikesScreen screen = Robolectric.buildActivity(LikesScreen.class).setup().get();

        RecyclerView list = list(screen, MyLikes.class, R.id.rv_my_likes);
        View row = loadedRow(list, R.id.tv_nickname, "Bob");
        assertEquals(DATE, text(row, R.id.tv_date));
        // Bob sits about 2.2 km north and 1.4 km east of Ann, which gives 2.6 km in all.
        assertEquals("2.6 km away", text(row, R.id.tv_distance));
    }

    @Test
    public void rowsKeepOneQueueAMadeAgainTabListsEachLikeOnceAndAClosedScreenListensNoMore() throws Exception {
        LikesScreen screen = bobLikedAnn(false, 60);
        liked(ann, bob);
        RecyclerView mine = list(screen, MyLikes.class, R.id.rv_my_likes);
        loadedRow(mine, R.id.tv_nickname, "Bob");
        // Rebinding both lists must leave the number of request queues unchanged, so each row
        // keeps the queue it already made.
        long queues = requestQueues();
        rebind(list(screen, LikedMe.class, R.id.rv_likes));
        rebind(mine);
        assertEquals(queues, requestQueues());

        controller.pause().resume();   // the tabs make their views again
        // Cid is added in both directions after the views are remade, so each tab should list Bob
        // and Cid once each, which makes 2 rows, and no listener may run twice.
        profile("cid", "Cid", "Male", 33, true, false, 0, 51.60, -0.10);
        liked("cid", ann);
        liked(ann, "cid");
        RecyclerView likers = list(screen, LikedMe.class, R.id.rv_likes);
        View likerRow = loadedRow(likers, R.id.tv_nickname, "Cid");
        mine = list(screen, MyLikes.class, R.id.rv_my_likes);
        View myRow = loadedRow(mine, R.id.tv_nickname, "Bob");
        assertEquals(2, likers.getAdapter().getItemCount());
        assertEquals(2, mine.getAdapter().getItemCount());

        // Once the screen is destroyed, none of the later writes may reach the adapters. Renamed
        // nicknames, new timestamps and Dan's likes must all leave 2 rows, the old names and DATE,
        // and the cached nickname still "Ann".
        controller.pause().stop().destroy();
        idle();
        prefs(R.string.profile_data).edit().putString(string(R.string.pref_nickname), "Ann").commit();
        db.child("user_profiles").child(ann).child("nickname").setValue("Annie");
        db.child("user_profiles").child("cid").child("nickname").setValue("Cyd");
        db.child("user_profiles").child(bob).child("nickname").setValue("Robert");
        db.child("likes").child(ann).child("who_liked_me").child("cid").child("timeStamp").setValue("later");
        db.child("likes").child(ann).child("myLikes").child(bob).child("timeStamp").setValue("later");
        liked("dan", ann);
        liked(ann, "dan");
        assertEquals("Ann", prefs(R.string.profile_data).getString(string(R.string.pref_nickname), null));
        assertEquals(2, likers.getAdapter().getItemCount());
        assertEquals(2, mine.getAdapter().getItemCount());
        assertEquals("Cid " + DATE, text(likerRow, R.id.tv_nickname) + " " + text(likerRow, R.id.tv_date));
        assertEquals("Bob " + DATE, text(myRow, R.id.tv_nickname) + " " + text(myRow, R.id.tv_date));
    }
}
