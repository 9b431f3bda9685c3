package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PhotosTest extends SearchAreaTestBase {

    private String me;

    private static ActivityController<Photos> openPhotos() throws InterruptedException {
        ActivityController<Photos> screen = Robolectric.buildActivity(Photos.class).setup();
        settle();
        return screen;
    }

    /** Picks a new image file in the chooser, which covers the screen (paused and stopped) until it answers, and uploads it; returns the dialog. */
    private Dialog upload(ActivityController<Photos> controller) throws Exception {
        Photos screen = controller.get();
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), new byte[40 * 1024]);
        int before = photos().size();
        screen.findViewById(R.id.btn_getPhoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_photo_select).performClick();
        controller.pause().stop();
        assertFalse(screen.isFinishing());
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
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
            new java.util.TreeMap<>(all).values().forEach(v -> list.add((Map<?, ?>) v));
        }
        return list;
    }

    private static String url(Map<?, ?> photo) {
        return (String) photo.get("photo_url");
    }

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

        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress_text)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload_progress)).getProgress());
        Map<?, ?> photo = photos().get(0);
        assertTrue(new File(Uri.parse(url(photo)).getPath()).isFile());
        RecyclerView list = screen.findViewById(R.id.rv);
        waitUntil(() -> row(list, R.id.tv_upload_date, "Uploaded on: " + photo.get("upload_time_stamp")) != null);

        controller.pause().stop();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void makePrimarySetsThePhotoOnBothProfileNodesAndOpensUserScreen() throws Exception {
        me = me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0).getUser_Id();
        ActivityController<Photos> uploads = openPhotos();
        upload(uploads);
        upload(uploads);
        assertEquals(2, ((RecyclerView) uploads.get().findViewById(R.id.rv)).getAdapter().getItemCount());
        String second = url(photos().get(1));
        Photos screen = openPhotos().get();

        tapInRow(screen, 1, R.id.btn_make_primary);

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

        tapInRow(screen, 0, R.id.btn_delete);

        assertFalse(new File(Uri.parse(first).getPath()).exists());
        assertEquals(1, photos().size());
        assertEquals(second, url(photos().get(0)));
        tapInRow(screen, 0, R.id.btn_make_primary);
        assertEquals(second, read("user_profiles/" + me + "/photo_url"));
    }

    @Test
    public void photosAsksForReadExternalStorageOnlyWhileItIsNotGranted() throws Exception {
        me("me@example.com", "Mia", "Female", 30, false, 0, 0, 0);

        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(openPhotos().get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(openPhotos().get()).getLastRequestedPermission());
    }
}
