/*
 * Drives registration and profile creation end to end under Robolectric, checking the signed-in
 * Firebase user, the dialogs and toasts shown, the next activity started, and the records written
 * to the database. registerPanel builds a fresh LoginScreen, opens its registration form, fills
 * email, password and the privacy checkbox, and submits. The profile case then continues on the
 * ProfileCreation screen that registration starts. It feeds that screen a faked location fix and
 * geocoder address, then checks each stored profile field, the mirrored search record and the
 * per-user counters.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterAndProfileTest extends AccountTestBase {

    /**
     * Each call builds and sets up a new LoginScreen rather than reusing one, so the checks after
     * each attempt see only that attempt's outcome; callers pass the returned screen to nextName
     * or next.
     */
    private static LoginScreen registerPanel(String email, String password, boolean agreed) {
        LoginScreen screen = org.robolectric.Robolectric.buildActivity(LoginScreen.class).setup().get();
        // The form is opened by tapping the view that shows the register_button text, as a user
        // would, before its fields are filled.
        clickText(screen.getWindow().getDecorView(), R.string.register_button);
        ((EditText) screen.findViewById(R.id.et_email)).setText(email);
        ((EditText) screen.findViewById(R.id.et_reg_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.cb_privacy_policy)).setChecked(agreed);
        screen.findViewById(R.id.btn_register_submit).performClick();
        idle();
        return screen;
    }

    @Test
    public void registeringCreatesTheAccountAndOpensProfileCreation() {
        LoginScreen screen = registerPanel("new@example.com", PASSWORD, true);

        // A successful registration leaves the new account signed in under the email typed into
        // the form.
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(ProfileCreation.class.getName(), nextName(screen));
    }

    @Test
    public void registeringNeedsThePrivacyBoxFilledFieldsAndAFreeEmail() {
        // With the privacy box unchecked, a dialog carrying the not_agreed text must show and no
        // next activity may start.
        LoginScreen screen = registerPanel("new@example.com", PASSWORD, false);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.not_agreed),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextName(screen));

        // A blank email with the box checked gives the "Fields must not be blank" toast instead.
        screen = registerPanel("", PASSWORD, true);
        assertEquals("Fields must not be blank", ShadowToast.getTextOfLatestToast());
        assertNull(nextName(screen));

        // signedIn creates the account that is then taken, and signing out makes the third attempt
        // a plain registration that fails only because the email exists; the expected toast is the
        // error text Firebase Auth reports.
        signedIn("taken@example.com");
        FirebaseAuth.getInstance().signOut();
        screen = registerPanel("taken@example.com", PASSWORD, true);
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertNull(nextName(screen));
    }

    @Test
    public void theNewProfileIsWrittenWithEveryFieldAndGoesOnToVerification() {
        // next takes the ProfileCreation screen that registration started, and the uid is read
        // after it so it belongs to the account just made.
        ProfileCreation screen = next(registerPanel("eve@example.com", PASSWORD, true), ProfileCreation.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ((EditText) screen.findViewById(R.id.et_nickname)).setText("Evelyn");
        ((EditText) screen.findViewById(R.id.et_chat_nickname)).setText("eve_chat");
        ((EditText) screen.findViewById(R.id.et_about)).setText("Hello");
        ((Spinner) screen.findViewById(R.id.sp_gender)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.sp_height)).setSelection(6);
        ((Spinner) screen.findViewById(R.id.sp_looking_for)).setSelection(2);
        // The birthday is thirty years ago plus one day, so the thirtieth birthday falls tomorrow
        // and the stored age below must be "29", not "30".
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) screen.findViewById(R.id.dp_dob)).updateDate(birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));

        // Location permissions are granted and the geocoder's shadow is primed with one address,
        // so tapping profile_get_location can resolve a country and area without a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Address address = new Address(Locale.ENGLISH);
        address.setCountryName("Ireland");
        address.setSubAdminArea("County Cork");
        shadowOf(screen.geocoder).setFromLocation(Collections.singletonList(address));
        // The location button is tapped before the fix is simulated, so the screen's
        // locationManager has a request open when the network fix at 51.9, -8.47 arrives.
        clickText(screen.getWindow().getDecorView(), R.string.profile_get_location);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.9);
        fix.setLongitude(-8.47);
        shadowOf(screen.locationManager).simulateLocation(fix);
        idle();
        // profile_create is tapped only after the fix has come in, since coordinates, country,
        // state and town are all asserted below.
        clickText(screen.getWindow().getDecorView(), R.string.profile_create);

        // The same profile map must appear under both user_profiles and search for this uid.
        Map<?, ?> profile = (Map<?, ?>) read("user_profiles/" + uid);
        assertEquals(profile, read("search/" + uid));
        assertEquals(uid, profile.get("user_Id"));
        assertEquals("Evelyn", profile.get("nickname"));
        assertEquals("eve_chat", profile.get("chat_nickname"));
        // Spinner positions map to stored values as expected here: gender 1 gives "Female",
        // looking_for 2 gives "Dating", and height 6 gives the number 170 with units "metric".
        assertEquals("Female", profile.get("user_gender"));
        // dob is day/month/year without padding, with Calendar.MONTH raised by one because it
        // counts from zero; reg_date below must instead have two-digit day and month and a
        // four-digit year.
        assertEquals(birthday.get(Calendar.DAY_OF_MONTH) + "/" + (birthday.get(Calendar.MONTH) + 1) + "/"
                + birthday.get(Calendar.YEAR), profile.get("dob"));
        assertEquals("29", profile.get("age"));
        assertEquals(170L, profile.get("height"));
        assertEquals("metric", profile.get("units"));
        assertEquals("Dating", profile.get("looking_for"));
        assertEquals("Hello", profile.get("about"));
        // country comes from the address's country name, while state and town both take its
        // subAdminArea.
        assertEquals("Ireland", profile.get("country"));
        assertEquals("County Cork", profile.get("state"));
        assertEquals("County Cork", profile.get("town"));
        // Coordinates and counters are stored as strings, unlike height, which is stored as a
        // number.
        assertEquals("51.9", profile.get("latitude"));
        assertEquals("-8.47", profile.get("longitude"));
        assertEquals("0", profile.get("credit_amount"));
        assertEquals("0", profile.get("view_count"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), profile.get("notification_token"));
        assertEquals(false, profile.get("verified"));
        assertEquals(false, profile.get("vip"));
        assertEquals(true, profile.get("status"));
        assertTrue(((String) profile.get("reg_date")).matches("\\d\\d/\\d\\d/\\d{4}"));
        // A separate user_values record must hold ten counters, each starting at 0.
        Map<?, ?> values = (Map<?, ?>) read("user_values/" + uid);
        assertEquals(10, values.size());
        assertTrue(values.values().stream().allMatch(v -> v.equals(0L)));
        // A finished profile hands on to Verification.
        assertEquals(Verification.class.getName(), nextName(screen));
    }
}
