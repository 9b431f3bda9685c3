/*
 * Robolectric tests for photo verification. A new user logs in, goes from PostLogin to
 * Verification, picks a photo, and sends it. The upload reaches 100%, the file lands under the
 * user's folder with the same bytes, and an admin record is written; Finish then marks the profile
 * verified and returns to login. Further tests cover a cancelled picker, an upload that fails and
 * is retried, and the storage permission request.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerificationTest extends AccountTestBase {

    @Test
    public void aPhotoIsUploadedForTheAdminAndFinishVerifiesAndReturnsToLogin() throws Exception {
        String uid = signedIn("new@example.com");
        profile(uid, "Newbie", "Male", 30, false, false, 0, 51.9, -8.47);
        // Signs out so that the test enters the screen through the real login flow.
        FirebaseAuth.getInstance().signOut();
        // Granted up front so that Verification does not stop to request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PostLogin post = next(logIn("new@example.com", PASSWORD), PostLogin.class);
        clickText(post.getWindow().getDecorView(), R.string.post_login_verify);
        Verification screen = next(post, Verification.class);

        clickText(screen.getWindow().getDecorView(), R.string.verification_start);
        clickText(screen.getWindow().getDecorView(), R.string.verification_get_photo);
        File photo = File.createTempFile("selfie", ".jpg");
        // A 40 KiB file of zeros stands as the photo; its bytes are compared with the uploaded
        // copy below.
        Files.write(photo.toPath(), new byte[40 * 1024]);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        clickText(screen.getWindow().getDecorView(), R.string.verification_send);

        assertEquals("100%", ((TextView) screen.findViewById(R.id.tv_progress_text)).getText().toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.upload_progress)).getProgress());
        String url = (String) read("Administrator/verifications/" + uid + "/photo_url");
        // The stored URL ends with verification_photos/users, the uid, and the temp file's name.
        assertTrue(url, url.endsWith("verification_photos/users/" + uid + "/" + photo.getName()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
        assertEquals(uid, read("Administrator/verifications/" + uid + "/uid"));
        // The admin entry stays unverified until reviewed, while the new-user entry marks this
        // step as complete.
        assertEquals(false, read("Administrator/verifications/" + uid + "/verified"));
        assertEquals(true, read("Administrator/new_user_profile/" + uid + "/verificationComplete"));

        // Finish sets verified in the profile and in the prefs, then starts LoginScreen.
        clickText(screen.getWindow().getDecorView(), R.string.verification_finish);
        assertEquals(true, read("user_profiles/" + uid + "/verified"));
        assertTrue(prefs(R.string.profile_data).getBoolean(string(R.string.pref_verified), false));
        assertEquals(LoginScreen.class.getName(), nextName(screen));
    }

    @Test
    public void aCancelledPickerOrAFailedUploadLetsTheUserTryAgain() throws Exception {
        String uid = signedIn("new@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Verification screen = Robolectric.buildActivity(Verification.class).setup().get();
        clickText(screen.getWindow().getDecorView(), R.string.verification_start);
        clickText(screen.getWindow().getDecorView(), R.string.verification_get_photo);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data leaves the send button hidden.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_send).getVisibility());

        clickText(screen.getWindow().getDecorView(), R.string.verification_get_photo);
        File photo = File.createTempFile("selfie", ".jpg");
        picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the photo is gone by the time it is sent, so the upload fails
        photo.delete();
        clickText(screen.getWindow().getDecorView(), R.string.verification_send);
        // The failed upload writes no new-user entry.
        assertNull(read("Administrator/new_user_profile/" + uid));

        // Recreating the file at the same path lets the second send succeed, so the screen kept
        // the chosen URI after the failure.
        Files.write(photo.toPath(), new byte[1024]);
        clickText(screen.getWindow().getDecorView(), R.string.verification_send);
        assertEquals(true, read("Administrator/new_user_profile/" + uid + "/verificationComplete"));
    }

    @Test
    public void verificationAsksForReadExternalStorageOnlyWhenNotGranted() {
        signedIn("new@example.com");
        Verification screen = Robolectric.buildActivity(Verification.class).setup().get();
        // Without the permission the screen requests READ_EXTERNAL_STORAGE; once it is granted, a
        // new screen requests nothing.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(Verification.class).setup().get();
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
