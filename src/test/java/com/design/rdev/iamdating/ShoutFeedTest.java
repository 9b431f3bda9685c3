/*
 * Robolectric tests for the shout feed, where users post shouts with an optional image and pay
 * credits, and other users tap a shout to open a profile screen chosen by blocks, VIP status and a
 * VIP shouter's saved viewer filter. feed signs a user in and builds the activity, pickImage
 * answers the image chooser, shout opens the editor and taps submit, and tapShout clicks a row and
 * waits for the next started screen. shouts reads back what was stored under "shouts", so tests
 * check the written data as well as the list. Several tests also check that earlier taps start no
 * new screen when the database changes later, and that a destroyed feed takes no new shouts.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a 411dp by 891dp xxhdpi screen configuration.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShoutFeedTest extends MessagingTestBase {

    private static ActivityController<ShoutFeedActivity> feed(String email, Registration me) {
        as(email, me);
        ActivityController<ShoutFeedActivity> feed = Robolectric.buildActivity(ShoutFeedActivity.class).setup();
        // Runs work queued during setup before the caller touches the feed.
        idle();
        return feed;
    }

    /** Picks an image in the chooser, which covers the feed (paused and stopped) until it answers. */
    private static void pickImage(ActivityController<ShoutFeedActivity> screen) throws Exception {
        ShoutFeedActivity feed = screen.get();
        // The URI's last segment, 7, is what the posted attachment path is later expected to end
        // with.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        // Makes reads of the URI through the feed's content resolver return the PNG bytes.
        shadowOf(feed.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        feed.findViewById(R.id.btn_add_image).performClick();
        // The chooser covers the feed, so it is paused and stopped; the next line checks that this
        // does not finish it.
        screen.pause().stop();
        assertFalse(feed.isFinishing());
        // Takes the chooser intent the button started and answers it with RESULT_OK and the picked
        // URI.
        Intent chooser = shadowOf(feed).getNextStartedActivityForResult().intent;
        shadowOf(feed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Restart and resume bring the feed back as it would be when the chooser closes.
        screen.restart().resume();
    }

    /** Types the text and taps Shout, as a finger would (a tap reaches only a clickable button). */
    private static void shout(ShoutFeedActivity feed, String text) {
        // Opens the editor first so that the text field and the extended submit button are
        // showing.
        feed.ShowEditor(null);
        ((EditText) feed.findViewById(R.id.et_shout_text)).setText(text);
        tap(feed.findViewById(R.id.btn_submit_extended_shout));
    }

    private List<ShoutHelper> shouts() {
        // Collects every stored shout in the snapshot's order; tests index them in posting order,
        // so get(1) is the second shout posted.
        List<ShoutHelper> shouts = new ArrayList<>();
        for (DataSnapshot shout : snapshot("shouts").getChildren()) {
            shouts.add(shout.getValue(ShoutHelper.class));
        }
        return shouts;
    }

    private static Intent tapFirstShout(ActivityController<ShoutFeedActivity> screen) throws InterruptedException {
        return tapShout(screen, 0);
    }

    /** Taps a shout; the screen it opens waits for the distance to the shouter. */
    private static Intent tapShout(ActivityController<ShoutFeedActivity> screen, int position) throws InterruptedException {
        ShoutFeedActivity feed = screen.get();
        ((RecyclerView) feed.findViewById(R.id.rv_shout_feed)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // One-element array because the lambda below can only capture effectively final locals,
        // yet must hand the intent back.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent started = shadowOf(feed).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next[0] = started; // not the permission request
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void aShoutWithAnImageShowsInTheFeedAndTappingItOpensTheProfile() throws Exception {
        String ann = signedIn("ann@example.com");
        // Ann starts with 100 credits and is not VIP, the same as Bob.
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        ActivityController<ShoutFeedActivity> annScreen = feed("ann@example.com", annP);
        ShoutFeedActivity annFeed = annScreen.get();
        pickImage(annScreen);
        shout(annFeed, "Anyone up for a walk?");

        ShoutHelper posted = shouts().get(0);
        assertEquals(ann, posted.getUid());
        assertEquals("Anyone up for a walk?", posted.getText());
        // The stored attachment path ends with shout_attachments, the shouter's uid and 7, the
        // picked URI's last segment.
        assertTrue(new File(Uri.parse(posted.getAttachment()).getPath()).getPath().endsWith("shout_attachments/" + ann + "/7"));
        // 100 credits minus 50 for a non-VIP shout leaves "50", written both to the profile and to
        // the search entry.
        assertEquals("50", read("user_profiles/" + ann + "/credit_amount"));
        assertEquals("50", read("search/" + ann + "/credit_amount"));
        assertEquals(1, ((RecyclerView) annFeed.findViewById(R.id.rv_shout_feed)).getAdapter().getItemCount());

        ActivityController<ShoutFeedActivity> bobScreen = feed("bob@example.com", bobP);
        ShoutFeedActivity bobFeed = bobScreen.get();
        View row = ((RecyclerView) bobFeed.findViewById(R.id.rv_shout_feed)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", text(row, R.id.tv_shouter_name));
        assertEquals("Anyone up for a walk?", text(row, R.id.tv_shouter_text));
        // The attachment image loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        waitUntil(() -> ((ImageView) row.findViewById(R.id.iv_attachement)).getDrawable() != null);

        Intent next = tapFirstShout(bobScreen);
        assertEquals(SelectedProfileView.class.getName(), next.getComponent().getClassName());
        assertEquals(ann, next.getStringExtra(bobFeed.getString(R.string.pref_user_Id)));
        // One tap records the visit in both directions, raises Ann's view count from none to 1 in
        // both stores, and leaves a view notification holding Bob's uid.
        assertTrue(snapshot("views/" + bob + "/my_views/" + ann).exists());
        assertTrue(snapshot("views/" + ann + "/who_viewed_me/" + bob).exists());
        assertEquals("1", read("user_profiles/" + ann + "/view_count"));
        assertEquals(1, (int) snapshot("user_values/" + ann + "/view_count").getValue(Integer.class));
        assertEquals(bob, read("view_notifications/" + ann + "/uid"));
    }

    @Test
    public void theNextShoutDoesNotSendThePreviousImageAgain() throws Exception {
        String ann = signedIn("ann@example.com");
        ActivityController<ShoutFeedActivity> screen = feed("ann@example.com", profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12));
        pickImage(screen);
        shout(screen.get(), "With a picture");
        shout(screen.get(), "Without one");

        // The second shout stores an empty attachment, so the picked image is cleared once the
        // first shout is posted.
        assertEquals("", shouts().get(1).getAttachment());
    }

    @Test
    public void aVipPays20ForAShoutOf150CharactersAtMostAndTooFewCreditsPostNothing() {
        String ann = signedIn("ann@example.com");
        ShoutFeedActivity feed = feed("ann@example.com", profile(ann, "Ann", "Female", 30, true, true, 30, 51.5, -0.12)).get();

        // A text of spaces posts nothing and costs nothing.
        shout(feed, "  ");
        assertTrue(shouts().isEmpty());
        // 200 characters are cut to 150, and the VIP price of 20 takes Ann from 30 to 10 credits.
        shout(feed, "x".repeat(200));
        assertEquals(150, shouts().get(0).getText().length());
        assertEquals("10", read("user_profiles/" + ann + "/credit_amount"));

        // With 10 credits left and a price of 20, the shout is refused with a toast and the stored
        // count stays 1.
        shout(feed, "Again");
        assertEquals("You don't have enough credits", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shouts().size());
    }

    @Test
    public void theFeedAsksToReadStorageUntilItIsGranted() {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);

        // Without the permission the feed asks for READ_EXTERNAL_STORAGE on start; after it is
        // granted, a new feed asks for nothing.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(feed("ann@example.com", annP).get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(feed("ann@example.com", annP).get()).getLastRequestedPermission());
    }

    @Test
    public void aVipShoutersViewerFilterAlsoAppliesToViewersWithoutVip() throws Exception {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, true, 100, 51.5, -0.12);
        // Ann's saved viewer filter asks for "Female" viewers; Bob is male and Cat female, and
        // neither is VIP.
        db.child("vip_preferences").child(ann).child("viewer_filter")
                .setValue(new VipFilterPrefsHelper("Female", 50, 18, 40, 0, 250, true));
        shout(feed("ann@example.com", annP).get(), "Ladies only");
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        String cat = signedIn("cat@example.com");
        Registration catP = profile(cat, "Cat", "Female", 25, true, false, 100, 51.5, -0.12);
        // Bob is refused with ExceptionActivity; every profile here has the same coordinates, so
        // the "temporary" extra reads "0.0 km".
        Intent refused = tapFirstShout(feed("bob@example.com", bobP));
        assertEquals(ExceptionActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals(ann, refused.getStringExtra(string(R.string.pref_user_Id)));
        assertEquals("0.0 km", refused.getStringExtra("temporary"));
        // A refused tap records no visit for Bob at all.
        assertFalse(snapshot("views/" + bob).exists());

        Intent welcomed = tapFirstShout(feed("cat@example.com", catP));
        assertEquals(SelectedProfileView.class.getName(), welcomed.getComponent().getClassName());
    }

    @Test
    public void aVipShouterWhoSavedNoViewerFilterOpensToAViewerWithoutVip() throws Exception {
        String ann = signedIn("ann@example.com");
        shout(feed("ann@example.com", profile(ann, "Ann", "Female", 30, true, true, 100, 51.5, -0.12)).get(), "Hi");
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);

        // Ann is VIP but saved no viewer filter, so Bob, without VIP, still gets her normal
        // profile.
        Intent next = tapFirstShout(feed("bob@example.com", bobP));
        assertEquals(SelectedProfileView.class.getName(), next.getComponent().getClassName());
        assertEquals(ann, next.getStringExtra(string(R.string.pref_user_Id)));
    }

    @Test
    public void aBlockedShouterOpensBlockedAndAVipViewerGetsTheVipProfile() throws Exception {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        shout(feed("ann@example.com", annP).get(), "Hello all");
        String bob = signedIn("bob@example.com");
        Registration bobP = profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        String dan = signedIn("dan@example.com");
        Registration danP = profile(dan, "Dan", "Male", 33, true, true, 100, 51.5, -0.12);
        // Ann blocked Bob, written as SelectedProfileView's block writes it.
        db.child("blocked").child(ann).child("blocked_list").child(bob).setValue(new BlockedHelper(bob, "me"));
        db.child("blocked").child(bob).child("blocked_list").child(ann).setValue(new BlockedHelper(ann, "oposer"));

        Intent blocked = tapFirstShout(feed("bob@example.com", bobP));
        assertEquals(Blocked.class.getName(), blocked.getComponent().getClassName());
        assertEquals("oposer", blocked.getStringExtra("blocked_by"));
        assertEquals(ann, blocked.getStringExtra(string(R.string.pref_user_Id)));

        // Dan has blocked someone else, which keeps no other profile from him
        db.child("blocked").child(dan).child("blocked_list").child("u-x").setValue(new BlockedHelper("u-x", "me"));
        Intent vip = tapFirstShout(feed("dan@example.com", danP));
        // Dan is VIP, so he gets VipProfileView, and his visit is still recorded on Ann's side.
        assertEquals(VipProfileView.class.getName(), vip.getComponent().getClassName());
        assertTrue(snapshot("views/" + ann + "/who_viewed_me/" + dan).exists());

        // A later, unrelated block makes neither old tap open a screen again
        db.child("blocked").child("u-x").child("blocked_list").child("u-y").setValue(new BlockedHelper("u-y", "me"));
        idle();
        // A null here means the lookups from the two earlier taps started no screen when the
        // unrelated block was written.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // nor does Ann lifting the block and blocking Bob again
        db.child("blocked").child(bob).child("blocked_list").child(ann).removeValue();
        idle();
        db.child("blocked").child(bob).child("blocked_list").child(ann).setValue(new BlockedHelper(ann, "oposer"));
        idle();
        // Removing and writing the block again starts no screen from the old taps either.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void eachShoutKeepsItsShouterAndAClosedFeedTakesNoMoreShouts() throws Exception {
        String ann = signedIn("ann@example.com");
        Registration annP = profile(ann, "Ann", "Female", 30, true, false, 100, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 32, true, false, 100, 51.5, -0.12);
        String cid = signedIn("cid@example.com");
        profile(cid, "Cid", "Male", 35, true, false, 100, 51.5, -0.12);
        db.child("user_profiles").child(bob).child("view_count").setValue("7");
        // Pushed before the feed opens, so Bob's shout is row 0.
        db.child("shouts").push().setValue(new ShoutHelper("01/01/2026-10:00:00", "Bob here", bob, ""));
        ActivityController<ShoutFeedActivity> screen = feed("ann@example.com", annP);

        // Bob goes offline, then Cid shouts
        db.child("user_profiles").child(bob).child("status").setValue(false);
        idle();
        // Cid's shout arrives while the feed is open and becomes row 1.
        db.child("shouts").push().setValue(new ShoutHelper("01/01/2026-10:01:00", "Cid here", cid, ""));
        idle();
        // Row 1 opens Cid's profile and raises Cid's count to "1", so the row kept its own shouter
        // after Bob's status change.
        assertEquals(SelectedProfileView.class.getName(), tapShout(screen, 1).getComponent().getClassName());
        assertEquals("1", read("user_profiles/" + cid + "/view_count"));

        screen.pause().stop().destroy();
        idle();
        db.child("shouts").push().setValue(new ShoutHelper("01/01/2026-10:02:00", "Anyone?", bob, ""));
        idle();
        // After destroy, Bob's new shout is not added, so the adapter still holds 2.
        assertEquals(2, ((RecyclerView) screen.get().findViewById(R.id.rv_shout_feed)).getAdapter().getItemCount());
    }
}
