/*
 * Exercises the Photos screen: uploading a picked image through a dialog, listing the user's
 * photo_urls records, making one primary, deleting one, the storage permission request, and how
 * long its list listener and shout box thread live. upload drives the pick-and-upload flow through
 * an ActivityController, pausing and stopping the screen while the chooser covers it and resuming
 * it when the result comes back. photos reads photo_urls/<me> back in key order, so tests can
 * refer to uploads by index. The me field must be set from me(...) before photos is called,
 * because it builds the path.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.ShoutHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PhotosTest extends SearchAreaTestBase {

    /**
     * Id of the signed-in user, set at the start of each test that reads photo_urls.
     */
    private String me;

    /**
     * Returns the controller, not the activity, so tests can drive the later lifecycle steps
     * themselves; settle() runs after setup so the screen's first loads finish.
     */
    private static ActivityController<Photos> openPhotos() throws InterruptedException {
        ActivityController<Photos> screen = Robolectric.buildActivity(Photos.class).setup();
        settle();
        return screen;
    }

    /** Picks a new image file in the chooser, which covers the screen (paused and stopped) until it answers, and uploads it; returns the dialog. */
    private Dialog upload(ActivityController<Photos> controller) throws Exception {
        Photos screen = controller.get();
        // A real 40 KiB file is written so the upload has bytes to send and the stored URL names a
        // file whose existence the tests check.
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), new byte[40 * 1024]);
        // Counted before the pick, so the wait below ends only once this upload's record is added,
        // even when earlier uploads exist.
        int before = photos().size();
        screen.findViewById(R.id.btn_getPhoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_photo_select).performClick();
        // Pausing and stopping play the chooser covering the screen; the check that follows shows
        // that this stop does not finish the screen, unlike the stop at the end of the first test.
        controller.pause().stop();
        assertFalse(screen.isFinishing());
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // receiveResult answers the exact intent the screen started for a result, so the request
        // code matches; RESULT_OK with the file's Uri stands for a picked image.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The screen must be back in the resumed state before Upload is pressed, as after
        // returning from the chooser.
        controller.restart().resume();
        dialog.findViewById(R.id.btn_photo_upload).performClick();
        waitUntil(() -> photos().size() == before + 1);
        return dialog;
    }

    /** photo_urls/<me> as a list of records, oldest first. */
    private ArrayList<Map<?, ?>> photos() {
        Map<?, ?> all = (Map<?, ?>) read("photo_urls/" + me);
        ArrayList<Map<?, ?>> list = new ArrayList<>();
        if (all != null) {
            // Copying into a TreeMap orders the records by key, so list indexes stay stable
            // between calls; a missing node gives an empty list.
            new java.util.TreeMap<>(all).values().forEach(v -> list.add((Map<?, ?>) v));
        }
        return list;
    }

    private static String url(Map<?, ?> photo) {
        return (String) photo.get("photo_url");
    }

    /**
     * getChildAt counts laid-out child views, so the position is a view index, which matches the
     * adapter position while the list is not scrolled.
     */
    private static void tapInRow(Photos screen, int position, int buttonId) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv);
        list.getChildAt(position).findViewById(buttonId).performClick();
        settle();
    }

    @Test
    public void anUploadedPhotoIsStoredWithProgressAndListedWithItsDate() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        ActivityController<Photos> controller = openPhotos();
        Photos screen = controller.get();

        Dialog dialog = upload(controller);

        // When the upload completes, the dialog's text and bar both read 100.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress_text)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload_progress)).getProgress());
        Map<?, ?> photo = photos().get(0);
        // The stored photo_url parses as a Uri whose path must name an existing file.
        assertTrue(new File(Uri.parse(url(photo)).getPath()).isFile());
        RecyclerView list = screen.findViewById(R.id.rv);
        // The row's date text is built from the record's upload_time_stamp, with the "Uploaded on:
        // " prefix.
        waitUntil(() -> row(list, R.id.tv_upload_date, "Uploaded on: " + photo.get("upload_time_stamp")) != null);

        // With no chooser pending, stopping now finishes the screen, in contrast to the stop
        // inside upload.
        controller.pause().stop();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelledChooserOffersTheChooserAgainOnUpload() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        ActivityController<Photos> controller = openPhotos();
        Photos screen = controller.get();
        screen.findViewById(R.id.btn_getPhoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_photo_select).performClick();
        controller.pause().stop();
        // A cancelled result carries no data intent, so no image is picked.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();

        // With no image picked, Upload leaves the select button on show and keeps the progress bar
        // hidden.
        dialog.findViewById(R.id.btn_photo_upload).performClick();

        assertTrue(dialog.findViewById(R.id.btn_photo_select).isShown());
        assertFalse(dialog.findViewById(R.id.pb_upload_progress).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void makePrimarySetsThePhotoOnBothProfileNodesAndOpensUserScreen() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        ActivityController<Photos> uploads = openPhotos();
        // Two uploads through the same controller; that screen's list must show both.
        upload(uploads);
        upload(uploads);
        assertEquals(2, ((RecyclerView) uploads.get().findViewById(R.id.rv)).getAdapter().getItemCount());
        String second = url(photos().get(1));
        // A second Photos screen is opened, so its rows come from the stored records rather than
        // from the upload session.
        Photos screen = openPhotos().get();

        // The assertions expect the row at index 1 to carry the URL of the second stored record.
        tapInRow(screen, 1, R.id.btn_make_primary);

        // The primary URL is written to user_profiles and search and cached in the profile_data
        // preferences; UserScreen is then started, and this screen's list still holds both photos.
        assertEquals(second, read("user_profiles/" + me + "/photo_url"));
        assertEquals(second, read("search/" + me + "/photo_url"));
        assertEquals(second, prefs(R.string.profile_data).getString(string(R.string.pref_photo_url), ""));
        assertEquals(UserScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void deleteRemovesTheFileAndItsRecordAndTheListStillActsOnTheRightPhoto() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        ActivityController<Photos> uploads = openPhotos();
        upload(uploads);
        upload(uploads);
        String first = url(photos().get(0));
        String second = url(photos().get(1));
        Photos screen = openPhotos().get();

        // Deleting row 0 must remove the first upload's file from disk as well as its record.
        tapInRow(screen, 0, R.id.btn_delete);

        assertFalse(new File(Uri.parse(first).getPath()).exists());
        assertEquals(1, photos().size());
        assertEquals(second, url(photos().get(0)));
        // After the delete, row 0 must act on what was the second photo, so making it primary
        // writes the second URL.
        tapInRow(screen, 0, R.id.btn_make_primary);
        assertEquals(second, read("user_profiles/" + me + "/photo_url"));
    }

    @Test
    public void photosAsksForReadExternalStorageOnlyWhileItIsNotGranted() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);

        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(openPhotos().get()).getLastRequestedPermission().requestedPermissions);
        // Granting the permission on the application's shadow makes the next Photos screen skip
        // the request, so getLastRequestedPermission stays null.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(openPhotos().get()).getLastRequestedPermission());
    }

    @Test
    public void thePhotoListUsesOneListenerAndStopsWithTheScreen() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        // One record for the viewer under key a, so the list starts with one item.
        db.child("photo_urls/" + me + "/a").setValue(new PhotosHelper("file:///a.png", "01/01/2026|10:00:00", false));
        ActivityController<Photos> controller = openPhotos();
        RecyclerView list = controller.get().findViewById(R.id.rv);
        for (String other : new String[]{"x", "y"}) { // other users upload to the shared photo node
            db.child("photo_urls/u-ann/" + other).setValue(new PhotosHelper("file:///x.png", "01/01/2026|10:00:00", false));
            settle();
        }

        db.child("photo_urls/" + me + "/b").setValue(new PhotosHelper("file:///b.png", "01/01/2026|11:00:00", false));
        // The looper is run one task at a time and the largest item count seen is kept, so even a
        // passing moment with extra or duplicate rows would be caught; the peak must be exactly
        // two, records a and b.
        int most = 0;
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            most = Math.max(most, list.getAdapter().getItemCount());
        }
        assertEquals(2, most);

        controller.pause().stop().destroy();
        // After destroy, writes to either user's node must leave this adapter instance in place,
        // so nothing rebuilds the list once the screen is gone.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        db.child("photo_urls/u-ann/z").setValue(new PhotosHelper("file:///z.png", "01/01/2026|12:00:00", false));
        settle();
        assertSame(shown, list.getAdapter());
        db.child("photo_urls/" + me + "/c").setValue(new PhotosHelper("file:///c.png", "01/01/2026|12:00:00", false));
        settle();
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void theShoutBoxFollowsOneListenerAndEndsWithTheScreen() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        profile("u-ann", "Ann", "Female", 30, true, false, 0, 0, 0.1);
        // One shout exists before the screen opens; the second is added once the screen is showing
        // shouts.
        db.child("shouts/s1").setValue(new ShoutHelper("01/01/2026|10:00:00", "Hello", "u-ann", ""));
        ActivityController<Photos> controller = openPhotos();
        Photos screen = controller.get();
        screen.showShouts(); // the refresh's next two rounds
        screen.showShouts();
        settle();
        db.child("shouts/s2").setValue(new ShoutHelper("01/01/2026|11:00:00", "Hi all", "u-ann", ""));
        settle();
        // After the extra showShouts calls, the new shout must still appear exactly once in
        // text_list.
        assertEquals(1, Collections.frequency(screen.text_list, "Hi all"));

        controller.pause().stop().destroy();
        // The screen's thread must end within five seconds of destroy.
        screen.thread.join(5000);
        assertFalse(screen.thread.isAlive());
        // The title is captured after destroy, so the later nickname change can be compared
        // against it; neither a new shout nor the change may reach the ended screen.
        String title = text(screen.getWindow().getDecorView(), R.id.tv_shouter_title);
        db.child("shouts/s3").setValue(new ShoutHelper("01/01/2026|12:00:00", "Late", "u-ann", ""));
        db.child("search/u-ann/nickname").setValue("Anna");
        settle();
        assertFalse(screen.text_list.contains("Late"));
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.tv_shouter_title));
    }
}
