/*
 * Tests the favourites screen's two tabs: FavedMe lists users who favourited the signed-in user
 * and MyFavs lists those she favourited. faved writes both sides of a favourite straight into the
 * database, bobFavedAnn seeds one hidden fan plus likes and favourites counts in both the database
 * and the preferences before building the screen, and fanRow waits for that fan's row to finish
 * loading. Tests cover paying to reveal a hidden fan, the purchase screens when credits run short,
 * VIP users seeing every fan, the MyFavs row contents, and that rows share one request queue,
 * rebuilt tabs do not double their lists and a destroyed screen stops updating.
 */
package com.design.rdev.iamdating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavsTest extends InteractionsTestBase {

    private String ann, bob;
    private ActivityController<FavsScreen> controller;

    /** A favourite as SelectedProfileView writes it: the giver's myFavs copy, visible, and the other's who_faved_me copy, hidden. */
    private void faved(String giver, String other) {
        db.child("favs").child(giver).child("myFavs").child(other).setValue(new LikesHelper(other, DATE, true));
        db.child("favs").child(other).child("who_faved_me").child(giver).setValue(new LikesHelper(giver, DATE, false));
        idle();
    }

    /** Bob favourited Ann; Ann, with her counts cached as LandingScreen caches them, opens FavsScreen. */
    private FavsScreen bobFavedAnn(boolean annIsVip, int annCredits) {
        bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, annIsVip, annCredits, 51.50, -0.12));
        faved(bob, ann);
        // The same counts go into the database and the cached preferences, so the reveal test can
        // see that only the database favourites count moves, from 1 to 0, while likes stay 3 in
        // both places.
        db.child("user_values").child(ann).child("likes_count").setValue(3);
        db.child("user_values").child(ann).child("favors_count").setValue(1);
        prefs(R.string.profile_data).edit().putInt(string(R.string.pref_invisibleLikesCount), 3)
                .putInt(string(R.string.pref_invisibleFavsCount), 1).commit();
        // Kept in the controller field so a test can later pause, resume or destroy this same
        // screen.
        controller = Robolectric.buildActivity(FavsScreen.class).setup();
        return controller.get();
    }

    private View fanRow(FavsScreen screen) throws InterruptedException {
        // Bob's row in the FavedMe tab counts as loaded only once loadedRow sees a tag on its
        // distance view.
        return loadedRow(list(screen, FavedMe.class, R.id.rv_favs), R.id.tv_nickname, "Bob");
    }

    @Test
    public void aHiddenFanIsRevealedFor50CreditsAndOnlyTheFavouritesCountDrops() throws Exception {
        FavsScreen screen = bobFavedAnn(false, 60);
        View row = fanRow(screen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_hidden).getVisibility());

        row.findViewById(R.id.btn_reveal).performClick();
        idle();

        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(true, read("favs/" + ann + "/who_faved_me/" + bob + "/visible"));
        assertEquals("10", read("user_profiles/" + ann + "/credit_amount"));
        assertEquals(0L, ((Number) read("user_values/" + ann + "/favors_count")).longValue());
        assertEquals(3L, ((Number) read("user_values/" + ann + "/likes_count")).longValue());
        assertEquals(3, prefs(R.string.profile_data).getInt(string(R.string.pref_invisibleLikesCount), 0));
    }

    @Test
    public void withTooFewCreditsRevealOpensBuyCreditsAndSubscribeOpensBuyVip() throws Exception {
        FavsScreen screen = bobFavedAnn(false, 40);
        View row = fanRow(screen);

        row.findViewById(R.id.btn_reveal).performClick();
        // getNextStartedActivity removes the intent it returns, so the second call sees only the
        // one the subscribe button started.
        assertEquals(BuyCredits.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(BuyVip.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        idle();
        // Neither button changed the fan's record, which stays hidden.
        assertEquals(false, read("favs/" + ann + "/who_faved_me/" + bob + "/visible"));
    }

    @Test
    public void aVipSeesEveryFan() throws Exception {
        // A VIP with 0 credits still sees the fan unhidden, and opening the tab alone flips the
        // stored record to visible.
        FavsScreen screen = bobFavedAnn(true, 0);
        View row = fanRow(screen);

        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_visible).getVisibility());
        assertEquals(true, read("favs/" + ann + "/who_faved_me/" + bob + "/visible"));
    }

    @Test
    public void myFavouritesListsWhomIFavourited() throws Exception {
        bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 30, true, false, 0, 51.52, -0.10);
        ann = signedIn("ann@example.com");
        cacheProfile(profile(ann, "Ann", "Female", 27, true, false, 0, 51.50, -0.12));
        faved(ann, bob);

        FavsScreen screen = Robolectric.buildActivity(FavsScreen.class).setup().get();

        RecyclerView list = list(screen, MyFavs.class, R.id.rv_my_favs);
        View row = loadedRow(list, R.id.tv_nickname, "Bob");
        // The date is the timeStamp faved stored, and the distance text comes back for Bob at
        // 51.52,-0.10 and Ann at 51.50,-0.12.
        assertEquals(DATE, text(row, R.id.tv_date));
        assertEquals("2.6 km away", text(row, R.id.tv_distance));
    }

    @Test
    public void rowsKeepOneQueueAMadeAgainTabListsEachFavouriteOnceAndAClosedScreenListensNoMore() throws Exception {
        FavsScreen screen = bobFavedAnn(false, 60);
        faved(ann, bob);
        RecyclerView mine = list(screen, MyFavs.class, R.id.rv_my_favs);
        loadedRow(mine, R.id.tv_nickname, "Bob");
        // requestQueues counts Volley cache threads, one per queue, so an equal count after
        // rebinding both lists shows that binding rows again starts no new queue.
        long queues = requestQueues();
        rebind(list(screen, FavedMe.class, R.id.rv_favs));
        rebind(mine);
        assertEquals(queues, requestQueues());

        controller.pause().resume();   // the tabs make their views again
        // A third user becomes both a fan and a favourite after the tabs were rebuilt; each list
        // must hold exactly Bob and Cid, with no extra copy left from the tabs' earlier views.
        profile("cid", "Cid", "Male", 33, true, false, 0, 51.60, -0.10);
        faved("cid", ann);
        faved(ann, "cid");
        RecyclerView fans = list(screen, FavedMe.class, R.id.rv_favs);
        View fanRow = loadedRow(fans, R.id.tv_nickname, "Cid");
        mine = list(screen, MyFavs.class, R.id.rv_my_favs);
        View myRow = loadedRow(mine, R.id.tv_nickname, "Bob");
        assertEquals(2, fans.getAdapter().getItemCount());
        assertEquals(2, mine.getAdapter().getItemCount());

        controller.pause().stop().destroy();
        idle();
        // The nickname preference is set to "Ann" before the database nickname changes to "Annie",
        // so an unchanged preference shows that nothing copied the new name in.
        prefs(R.string.profile_data).edit().putString(string(R.string.pref_nickname), "Ann").commit();
        db.child("user_profiles").child(ann).child("nickname").setValue("Annie");
        db.child("user_profiles").child("cid").child("nickname").setValue("Cyd");
        db.child("user_profiles").child(bob).child("nickname").setValue("Robert");
        db.child("favs").child(ann).child("who_faved_me").child("cid").child("timeStamp").setValue("later");
        db.child("favs").child(ann).child("myFavs").child(bob).child("timeStamp").setValue("later");
        faved("dan", ann);
        faved(ann, "dan");
        assertEquals("Ann", prefs(R.string.profile_data).getString(string(R.string.pref_nickname), null));
        // fans and mine still point at the destroyed screen's lists; their counts stay 2 despite
        // the new favourites for dan, and the earlier rows keep their old nicknames and dates.
        assertEquals(2, fans.getAdapter().getItemCount());
        assertEquals(2, mine.getAdapter().getItemCount());
        assertEquals("Cid " + DATE, text(fanRow, R.id.tv_nickname) + " " + text(fanRow, R.id.tv_date));
        assertEquals("Bob " + DATE, text(myRow, R.id.tv_nickname) + " " + text(myRow, R.id.tv_date));
    }
}
