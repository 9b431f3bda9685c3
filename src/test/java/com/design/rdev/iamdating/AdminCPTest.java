/*
 * Robolectric tests that drive the admin control panel through its buttons, row choosers and
 * dialogs, then check what it wrote to the database and what its rows show. Each test seeds
 * accounts, profiles and raw nodes through the base class, then opens the panel as the admin,
 * either with adminPanel or through the login screen. Every click goes through click, which idles
 * the main looper afterwards, so assertions see the work the click posted. RecyclerView rows are
 * found with row, which forces a layout first, because an unlaid list has no child views. The last
 * two tests reopen lists and scroll them, so that recycled rows are bound again for other users.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixes the screen size and density, so the panels and lists lay out the same way on every run.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdminCPTest extends AppTestBase {

    /**
     * The admin's email: adminPanel signs in with it, and the login test expects the login screen
     * to send this account to AdminCP.
     */
    private static final String ADMIN = "admin@app.example";

    /** The admin signed in, on a fresh panel. */
    private AdminCP adminPanel() {
        // Signs in before the activity is built, so the panel's setup already runs with the admin
        // as the current user.
        signedIn(ADMIN);
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views can be found and clicked at once.
        return Robolectric.buildActivity(AdminCP.class).setup().get();
    }

    private static void click(View screen, int id) {
        // performClick runs the listener at once; the idle() after it lets work that the click
        // posted run before the caller asserts anything.
        screen.findViewById(id).performClick();
        idle();
    }

    /** Lays a list out again, as the next frame would after its panel was shown or a row changed. */
    private static void layOut(View list) {
        idle();
        // A RecyclerView or ExpandableListView has no child views until it is measured and laid
        // out, so the list gets a fixed exact size here; the idle() before it lets pending adapter
        // updates land first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2600);
        // Runs work that the layout pass itself posted, such as rebinding rows that came into
        // view.
        idle();
    }

    /** The row of the list whose view id shows the text. */
    private static View row(RecyclerView list, int id, String text) {
        // getChildCount counts only the rows that are laid out, so a user scrolled out of view is
        // not found and the lookup fails.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares against any CharSequence, so the match holds even when the
            // TextView holds styled text rather than a String.
            if (text.contentEquals(((TextView) row.findViewById(id)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Registers on LoginScreen's register panel, as a new user does; returns the new uid. */
    private static String register(String email) {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // Doregister is called directly with a null view to switch LoginScreen to its register
        // panel, as its button would.
        login.Doregister(null);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_reg_password)).setText(PASSWORD);
        // The privacy policy box must be ticked before submitting; performClick goes through its
        // listener, as a tap would.
        login.findViewById(R.id.cb_privacy_policy).performClick();
        click(login.getWindow().getDecorView(), R.id.btn_register_submit);
        // Reads the uid from whoever is signed in after submitting, so this works only if
        // registering leaves the new account signed in.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void theAdminSignsInAndVerifiesAUserWhoSentAPhoto() throws Exception {
        String eve = signedIn("eve@example.com");
        profile(eve, "Eve", "Female", 30, false, false, 0, 51.5, -0.12);
        // A 40 by 10 image has a 4:1 shape, which the dialog check further down uses to tell this
        // photo apart from any square image.
        File photo = File.createTempFile("verify", ".png");
        ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", photo);
        // What Verification writes once the photo is uploaded
        db.child("Administrator").child("verifications").child(eve).child("photo_url").setValue(Uri.fromFile(photo).toString());
        db.child("Administrator").child("new_user_profile").child(eve).child("verificationComplete").setValue(true);
        db.child("user_profiles").child(eve).child("verified").setValue(true);
        // Signs in as the admin and then signs out at once, so the logIn that follows starts from
        // a signed-out state and goes through the login screen.
        signedIn(ADMIN);
        FirebaseAuth.getInstance().signOut();

        LoginScreen login = logIn(ADMIN, PASSWORD);
        // The login screen must route the admin's email to AdminCP; the intent it started is
        // passed on to buildActivity below, extras included.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AdminCP.class.getName(), next.getComponent().getClassName());

        AdminCP admin = Robolectric.buildActivity(AdminCP.class, next).setup().get();
        click(admin.getWindow().getDecorView(), R.id.btn_verifications);
        View row = row(admin.findViewById(R.id.rv_users), R.id.tv_user_nickname, "Eve");
        assertEquals("30 years old", ((TextView) row.findViewById(R.id.tv_user_age)).getText().toString());
        assertEquals("Yes!", ((TextView) row.findViewById(R.id.tv_verification_complete_yes_or_no)).getText().toString());
        assertEquals("Not verified by admin", ((TextView) row.findViewById(R.id.tv_verified_by_admin_yes_or_no)).getText().toString());

        click(row, R.id.photo);
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.image_verify);
        // the 40x10 photo, not the square placeholder
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()
                == 4 * ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // Unverify and verify both write their notification to this one path, so the second
        // message overwrites the first and is read from the same place.
        String payload = "admin_notifications/verification_notifications/" + eve;
        click(row, R.id.btn_unverify);
        assertEquals(false, read("user_profiles/" + eve + "/verified"));
        // All accounts in this test share one device, so the token stored for Eve is this device's
        // instance id token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read(payload + "/token"));
        assertEquals("Hello, Eve. Unfortunately, your profile could not be verified. Please try again!",
                read(payload + "/message"));

        click(row, R.id.btn_verify);
        assertEquals(true, read("search/" + eve + "/verified"));
        assertEquals("Congrats, Eve! Your profile has been verified! You can now use I am Dating! app features :)",
                read(payload + "/message"));
        // Once the user is verified, the row's unverify button is disabled.
        assertFalse(row.findViewById(R.id.btn_unverify).isEnabled());
    }

    @Test
    public void theAdminActsOnAUserThroughTheRowsActionChooser() {
        String ann = signedIn("ann@example.com");
        Registration annProfile = profile(ann, "Ann", "Female", 28, true, false, 0, 51.5, -0.12);
        profile(signedIn("bob@example.com"), "Bob", "Male", 33, false, false, 0, 52.2, 0.12);
        // Ann is copied into test_users so that removing her through the row can be seen there, as
        // an absent node.
        db.child("test_users").child(ann).setValue(annProfile);
        AdminCP admin = adminPanel();

        click(admin.getWindow().getDecorView(), R.id.btn_users);
        RecyclerView list = admin.findViewById(R.id.rv_search_users);
        View row = row(list, R.id.tv_search_user_id, ann);
        assertEquals("Town", ((TextView) row.findViewById(R.id.tv_user_town)).getText().toString());
        assertEquals("Yes", ((TextView) row.findViewById(R.id.tv_user_is_verified)).getText().toString());
        Spinner chooser = row.findViewById(R.id.sp_chooser);
        // The order matches the chooser positions: position 0 shows tv_select, position 1 the
        // removal view, and so on up to 8 for the reminder view.
        int[] actionViews = {R.id.tv_select, R.id.view_user_removal, R.id.view_get_town, R.id.view_getCounty,
                R.id.view_get_country, R.id.view_change_user_level, R.id.view_verify_user, R.id.view_insert_token,
                R.id.view_send_reminder};
        // Goes through positions 1 to 8 and ends at 0, so each action view is shown once and
        // hidden again, and the prompt comes back at the end.
        for (int item : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 0}) {
            chooser.setSelection(item);
            // Laid out after each selection so that the selection listener and any rebind have run
            // before the visibilities are read.
            layOut(list);
            for (int i = 0; i < actionViews.length; i++) {
                // Exactly one view may be VISIBLE for each position: the one at the same index as
                // the selection; every other view must be GONE.
                assertEquals("item " + item + ", view " + i, i == item ? View.VISIBLE : View.GONE,
                        row.findViewById(actionViews[i]).getVisibility());
            }
        }

        chooser.setSelection(1);
        layOut(list);
        // Position 1 shows the removal button; removing deletes the test_users entry seeded above
        // and shows a "complete" toast.
        click(row, R.id.btn_remove_user);
        assertNull(read("test_users/" + ann));
        assertEquals("complete", ShadowToast.getTextOfLatestToast());

        // Position 8 shows the reminder view with its text box.
        chooser.setSelection(8);
        layOut(list);
        ((EditText) row.findViewById(R.id.et_notification_text)).setText("Please add a photo");
        click(row, R.id.btn_send_reminder);
        assertEquals("Please add a photo", read("reminder_notifications/" + ann + "/message"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("reminder_notifications/" + ann + "/token"));
    }

    @Test
    public void theAdminAddsAnEmptyFieldToEveryProfile() {
        String ann = signedIn("ann@example.com");
        profile(ann, "Ann", "Female", 28, false, false, 0, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 33, false, false, 0, 52.2, 0.12);
        AdminCP admin = adminPanel();

        click(admin.getWindow().getDecorView(), R.id.btn_append);
        // The plus-one button opens a dialog that asks for a field name; the name is added to the
        // panel's field list.
        click(admin.getWindow().getDecorView(), R.id.btn_plus_one);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_node_name)).setText("hobby");
        click(dialog.getWindow().getDecorView(), R.id.btn_add);
        ListView fields = admin.findViewById(R.id.node_list);
        // Builds the first row straight from the adapter, without laying out the ListView, to
        // check the name the dialog added.
        View field = fields.getAdapter().getView(0, null, fields);
        assertEquals("hobby", ((TextView) field.findViewById(R.id.tv_name)).getText().toString());

        // Update writes each listed field as an empty string into every profile, in both
        // user_profiles and search, as the loop checks for Ann and Bob.
        click(admin.getWindow().getDecorView(), R.id.btn_update);
        for (String uid : new String[]{ann, bob}) {
            assertEquals("", read("user_profiles/" + uid + "/hobby"));
            assertEquals("", read("search/" + uid + "/hobby"));
        }
    }

    @Test
    public void theAdminCopiesTheSearchNodeToATestNode() {
        String ann = signedIn("ann@example.com");
        profile(ann, "Ann", "Female", 28, false, false, 0, 51.5, -0.12);
        String bob = signedIn("bob@example.com");
        profile(bob, "Bob", "Male", 33, false, false, 0, 52.2, 0.12);
        AdminCP admin = adminPanel();

        click(admin.getWindow().getDecorView(), R.id.btn_test_node);
        ((EditText) admin.findViewById(R.id.et_node_name)).setText("test_users");
        // Copies each search entry under the node named in the text box, here test_users, keyed by
        // the same uid.
        click(admin.getWindow().getDecorView(), R.id.btn_create_test_node);

        assertEquals("Ann", read("test_users/" + ann + "/nickname"));
        assertEquals("Bob", read("test_users/" + bob + "/nickname"));
        assertEquals("Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdminRemindsAnAccountThatHasNoProfile() {
        // Dan only registers and has no profile; Fay registers and then gets a profile, so the
        // list has one row of each kind.
        String dan = register("dan@example.com");
        String fay = register("fay@example.com");
        profile(fay, "Fay", "Female", 25, false, false, 0, 51.5, -0.12);
        AdminCP admin = adminPanel();

        click(admin.getWindow().getDecorView(), R.id.btn_no_profile);
        click(admin.getWindow().getDecorView(), R.id.btn_reload);
        RecyclerView list = admin.findViewById(R.id.rv_no_profile_users);
        View fayRow = row(list, R.id.tv_userId, fay);
        assertEquals(admin.getString(R.string.string_profile_exist_true),
                ((TextView) fayRow.findViewById(R.id.tv_is_profile_exist)).getText().toString());
        // The reminder button for a user who has a profile is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, fayRow.findViewById(R.id.btn_send_reminder_notification).getVisibility());
        View danRow = row(list, R.id.tv_userId, dan);
        assertEquals(admin.getString(R.string.string_profile_exist_false),
                ((TextView) danRow.findViewById(R.id.tv_is_profile_exist)).getText().toString());

        click(danRow, R.id.btn_send_reminder_notification);
        String reminder = "reminder_notifications/" + dan;
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read(reminder + "/token"));
        // The reminder message written for Dan is the app's own string resource, stored next to
        // the device token.
        assertEquals(admin.getString(R.string.profile_creation_reminder_message), read(reminder + "/message"));

        // reloaded, the list still gets each later account once
        click(admin.getWindow().getDecorView(), R.id.btn_reload);
        register("gus@example.com");
        // Three rows, for Dan, Fay and Gus, so the second reload plus the later registration leave
        // no account counted twice.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void theSearchSettingsListShowsItsGroupAndSpinners() {
        AdminCP admin = adminPanel();
        ExpandableListView settings = admin.findViewById(R.id.expandable_list);
        layOut(settings);
        // With the group collapsed, child 0 is the group's header row.
        assertEquals("Search settings", ((TextView) settings.getChildAt(0)).getText().toString());

        settings.expandGroup(0);
        layOut(settings);
        String[] titles = {"Gender: ", "Distance: ", "Min Age: ", "Max Age: ", "Min Height: ", "Max Height: "};
        int[] arrays = {R.array.genderNames, R.array.distances, R.array.age, R.array.age, R.array.metric_height,
                R.array.metric_height};
        for (int i = 0; i < titles.length; i++) {
            // Child 0 stays the header once the group is expanded, so setting i is at child i + 1.
            View child = settings.getChildAt(i + 1);
            assertEquals(titles[i], ((TextView) child.findViewById(R.id.tv_setting_title)).getText().toString());
            Spinner options = child.findViewById(R.id.spinner_setting);
            // Each spinner holds the whole matching array, and starts on that array's first entry.
            assertEquals(admin.getResources().getStringArray(arrays[i]).length, options.getAdapter().getCount());
            assertEquals(admin.getResources().getStringArray(arrays[i])[0],
                    ((TextView) options.getSelectedView().findViewById(R.id.tv_item)).getText().toString());
        }
    }

    @Test
    public void reopenedVerificationsListEachUserOnceAndTheirButtonsWork() {
        // Ann was verified by the admin earlier; Bob has no notification token
        profile("ann-uid", "Ann", "Female", 28, true, false, 0, 51.5, -0.12);
        profile("bob-uid", "Bob", "Male", 33, false, false, 0, 52.2, 0.12);
        // With Bob's token removed, the verify button below must still write his flag.
        db.child("search/bob-uid/notification_token").removeValue();
        for (String uid : new String[]{"ann-uid", "bob-uid"}) {
            db.child("Administrator/new_user_profile/" + uid + "/verificationComplete").setValue(true);
        }
        AdminCP admin = adminPanel();
        View screen = admin.getWindow().getDecorView();

        click(screen, R.id.btn_verifications);
        // Opening the list, going back to the menu and opening it again must not add the users a
        // second time; the count below stays 2.
        click(screen, R.id.btn_back_to_menu);
        click(screen, R.id.btn_verifications);
        RecyclerView list = admin.findViewById(R.id.rv_users);
        layOut(list);
        assertEquals(2, list.getChildCount());

        View ann = row(list, R.id.tv_user_nickname, "Ann");
        click(ann, R.id.btn_unverify);
        assertEquals(false, read("search/ann-uid/verified"));
        // Unverifying updates the search node and also the row's own text, without reopening the
        // list.
        assertEquals("Not verified by admin", text(ann, R.id.tv_verified_by_admin_yes_or_no));

        // The row is looked up again after the earlier click, since a rebind may have moved which
        // view shows Bob.
        click(row(list, R.id.tv_user_nickname, "Bob"), R.id.btn_verify);
        assertEquals(true, read("search/bob-uid/verified"));
    }

    /** Scrolls a list to its end a little at a time, as a finger does, so rows are recycled for later users. */
    private static void scrollDown(RecyclerView list) {
        layOut(list);
        // Up to 6000 px in 100 px steps, laid out after each step, so that rows leaving the top
        // are recycled and rebound for users coming in at the bottom; RecyclerView stops scrolling
        // at its end.
        for (int i = 0; i < 60; i++) {
            list.scrollBy(0, 100);
            layOut(list);
        }
    }

    @Test
    public void scrolledRowsShowOnlyTheirOwnUser() {
        // u00..u15 have a profile and sent their photo; v00..v15 only registered
        for (int i = 0; i < 16; i++) {
            String uid = String.format("u%02d", i);
            profile(uid, uid, "Female", 28, false, false, 0, 51.5, -0.12);
            db.child("Administrator/new_user_profile/" + uid + "/verificationComplete").setValue(true);
            // Every u and v id gets a device token, but only the u ids have profiles, so v00 to
            // v15 show in the no-profile list as users without a profile.
            db.child("device_tokens/" + uid + "/uid").setValue(uid);
            db.child("device_tokens/" + String.format("v%02d", i) + "/uid").setValue(String.format("v%02d", i));
        }
        AdminCP admin = adminPanel();
        View screen = admin.getWindow().getDecorView();

        click(screen, R.id.btn_verifications);
        RecyclerView verifications = admin.findViewById(R.id.rv_users);
        scrollDown(verifications);
        for (int i = 0; i < 4; i++) {
            // u00 to u03 have been scrolled off by now; renaming them must not reach the views
            // that were recycled for later users.
            db.child(String.format("search/u%02d/nickname", i)).setValue("Renamed");
        }
        layOut(verifications);
        for (int i = 0; i < verifications.getChildCount(); i++) {
            assertNotEquals("Renamed", text(verifications.getChildAt(i), R.id.tv_user_nickname));
        }

        click(screen, R.id.btn_back_to_menu);
        click(screen, R.id.btn_no_profile);
        click(screen, R.id.btn_reload);
        RecyclerView noProfile = admin.findViewById(R.id.rv_no_profile_users);
        scrollDown(noProfile);
        // v15 sits near the end of the list, so it is found only after the scroll; as a user
        // without a profile, its reminder button is VISIBLE.
        View row = row(noProfile, R.id.tv_userId, "v15");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_send_reminder_notification).getVisibility());
        for (int i = 0; i < 4; i++) {
            db.child(String.format("search/u%02d", i)).removeValue();
        }
        layOut(noProfile);
        for (int i = 0; i < noProfile.getChildCount(); i++) {
            // After u00 to u03 lose their search entries, no visible row may show their ids; the
            // pattern matches exactly those four.
            assertFalse(text(noProfile.getChildAt(i), R.id.tv_userId).matches("u0[0-3]"));
        }
    }
}
