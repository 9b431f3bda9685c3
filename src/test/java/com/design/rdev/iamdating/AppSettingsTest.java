/*
 * Robolectric tests of the settings screen: search filters, the VIP viewer filter, nickname and
 * chat-name rules, location lookup, the description and looking-for. open() creates the signed-in
 * user and profile only on its first call and keeps the uid, so a second open() rebuilds the
 * screen for the same user and can check what was restored. both() asserts that a profile field is
 * equal under user_profiles and search, and returns it. The location tests replace the Geocoder
 * with DeviceGeocoder and deliver fixes through the shadow LocationManager.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppSettingsTest extends AppTestBase {

    /**
     * Null until the first open() in a test; after that, open() only rebuilds the screen for this
     * same uid.
     */
    private String uid;
    /**
     * Controller of the screen opened last, kept so a test can take it through pause, stop and
     * destroy.
     */
    private ActivityController<AppSettings> controller;

    /** A signed-in user with a profile opens the settings screen. */
    private AppSettings open() {
        if (uid == null) {
            uid = signedIn("ann@example.com");
            profile(uid, "Annie1", "Female", 30, true, false, 0, 51.5, -0.12);
        }
        controller = Robolectric.buildActivity(AppSettings.class).setup();
        idle();
        return controller.get();
    }

    private static int selected(AppSettings screen, int spinnerId) {
        return ((Spinner) screen.findViewById(spinnerId)).getSelectedItemPosition();
    }

    /**
     * Fails unless user_profiles and search hold the same value for the child; the value is
     * returned for further asserts.
     */
    private Object both(String child) {
        Object profileValue = read("user_profiles/" + uid + "/" + child);
        assertEquals(profileValue, read("search/" + uid + "/" + child));
        return profileValue;
    }

    @Test
    public void searchFiltersAreSavedAsValuesAndPositionsAndRestored() {
        AppSettings screen = open();
        screen.findViewById(R.id.btn_search_settings).performClick();
        select(screen, R.id.sp_setting_gender, 1);
        select(screen, R.id.sp_setting_distance, 3);
        select(screen, R.id.sp_setting_age_min, 10);   // the max spinner is pushed up with it
        select(screen, R.id.sp_setting_height_min, 6);
        select(screen, R.id.sp_setting_height_max, 8);
        // The height spinner labels each entry in both feet and inches and in centimetres.
        assertEquals("5'6.92'' or 170 cm",
                ((TextView) ((Spinner) screen.findViewById(R.id.sp_setting_height_min)).getSelectedView()).getText().toString());
        screen.findViewById(R.id.btn_setting_search_finished).performClick();

        SharedPreferences search = prefs(R.string.search_pref);
        // Selected positions are stored as values: gender 1 as "Female", distance 3 as 25, age 10
        // as 28, and height 6 and 8 as 170 and 180.
        assertEquals("Female", search.getString(string(R.string.searc_pref_gender), null));
        assertEquals(25, search.getInt(string(R.string.searc_pref_distance), 0));
        assertEquals(28, search.getInt(string(R.string.searc_pref_ageMin), 0));
        // The max age became 28 as well, because raising the min age pushed the max spinner up
        // with it.
        assertEquals(28, search.getInt(string(R.string.searc_pref_ageMax), 0));
        assertEquals(170, search.getInt(string(R.string.searc_pref_heightMin), 0));
        assertEquals(180, search.getInt(string(R.string.searc_pref_heightMax), 0));
        // Positions are stored too, so the reopened screen can select its spinners by position.
        assertEquals(10, search.getInt(string(R.string.searc_pref_ageMax_position), 0));

        // A second open() builds a fresh activity for the same user, which must restore every
        // spinner from the stored positions.
        AppSettings again = open();
        assertEquals(1, selected(again, R.id.sp_setting_gender));
        assertEquals(3, selected(again, R.id.sp_setting_distance));
        assertEquals(10, selected(again, R.id.sp_setting_age_min));
        assertEquals(10, selected(again, R.id.sp_setting_age_max));
        assertEquals(6, selected(again, R.id.sp_setting_height_min));
        assertEquals(8, selected(again, R.id.sp_setting_height_max));
    }

    @Test
    public void theVipFilterIsSentToBuyVipForAnyoneElse() {
        AppSettings screen = open();
        screen.findViewById(R.id.btn_vip_settings).performClick();

        assertEquals(BuyVip.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A user without VIP is sent to BuyVip, and the VIP panel is not shown.
        assertFalse(screen.findViewById(R.id.cl_vip_settings).isShown());
    }

    @Test
    public void aVipSavesTheViewerFilterAndItsToggles() {
        // The first open() only creates the user; the screen is opened again after the flag is
        // set, so it starts with the flag cached.
        open();
        // LandingScreen caches the profile's vip flag here.
        prefs(R.string.profile_data).edit().putBoolean(string(R.string.pref_vip), true).commit();
        AppSettings screen = open();
        screen.findViewById(R.id.btn_vip_settings).performClick();
        assertTrue(screen.findViewById(R.id.cl_vip_settings).isShown());

        // Positions map to the values checked below: gender 0 to "Male", distance 4 to 50, age 5
        // and 12 to 23 and 30, height 4 and 10 to 160 and 190.
        select(screen, R.id.sp_gender_filter, 0);
        select(screen, R.id.sp_distance_filter, 4);
        select(screen, R.id.sp_age_min_filter, 5);
        select(screen, R.id.sp_age_max_filter, 12);
        select(screen, R.id.sp_height_min_filter, 4);
        select(screen, R.id.sp_height_max_filter, 10);
        screen.findViewById(R.id.filter_switch).performClick();
        screen.findViewById(R.id.anonymous_toggle).performClick();
        assertEquals(string(R.string.filter_on), ((TextView) screen.findViewById(R.id.tv_filter_switch)).getText().toString());
        clickText(screen.findViewById(R.id.cl_vip_settings), R.string.settings_save);

        // The filter is read back from the VIP node, under the user's uid and the viewer filter
        // child, both built from string resources.
        VipFilterPrefsHelper filter = snapshot(string(R.string.vip_pref_reference) + "/" + uid + "/"
                + string(R.string.viewer_filter_node)).getValue(VipFilterPrefsHelper.class);
        assertEquals("Male", filter.getGender());
        assertEquals(50, filter.getDistance());
        assertEquals(23, filter.getMinAge());
        assertEquals(30, filter.getMaxAge());
        assertEquals(160, filter.getMinHeight());
        assertEquals(190, filter.getMaxHeight());
        assertTrue(filter.isFilterOn());
        SharedPreferences vip = prefs(R.string.vip_prefs);
        assertEquals(30, vip.getInt(string(R.string.vip_age_max), 0));
        assertEquals(12, vip.getInt(string(R.string.vip_pref_ageMax_position), 0));
        assertTrue(vip.getBoolean(string(R.string.vip_anonymous), false));
        assertTrue(vip.getBoolean(string(R.string.vip_filter_on), false));
        // Saving also closes the VIP panel.
        assertFalse(screen.findViewById(R.id.cl_vip_settings).isShown());
    }

    @Test
    public void aNicknameOrChatNameUnderSixCharactersIsRefusedElseSavedEverywhere() {
        AppSettings screen = open();
        screen.findViewById(R.id.btn_profile_settings).performClick();
        ((EditText) screen.findViewById(R.id.et_nickname_change)).setText(" Bob  ");
        screen.findViewById(R.id.ibtn_save_nickname).performClick();
        assertEquals(string(R.string.nickname_too_short), ((TextView) screen.findViewById(R.id.tv_change_nickname)).getText().toString());
        // After the refusal, the nickname stays as the profile had it, in both nodes.
        assertEquals("Annie1", both("nickname"));

        ((EditText) screen.findViewById(R.id.et_nickname_change)).setText("Annabel");
        // "Annabel" has seven characters, so it is accepted.
        screen.findViewById(R.id.ibtn_save_nickname).performClick();
        ((EditText) screen.findViewById(R.id.et_chatname_change)).setText("AnnChats");
        // Save commits the chat name; the nickname was already saved by its own button.
        clickText(screen.findViewById(R.id.cl_basic_settings), R.string.settings_save);

        assertEquals("Annabel", both("nickname"));
        assertEquals("AnnChats", both("chat_nickname"));
        SharedPreferences profile = prefs(R.string.profile_data);
        assertEquals("Annabel", profile.getString(string(R.string.pref_nickname), null));
        assertEquals("AnnChats", profile.getString(string(R.string.pref_chat_nickname), null));
    }

    /** The device's geocoder: the app makes a new Geocoder for each fix, so this answers for all of them; at sea (latitude 0) it knows no address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude == 0) return List.of();
            // Any other latitude gets the same English address, with country, sub-admin area and
            // town set; maxResults is not used.
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("United Kingdom");
            address.setSubAdminArea("Greater London");
            address.setLocality("London");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aLocationFixIsShownAndSavedAsCountryStateAndTown() {
        AppSettings screen = open();
        // The location permissions are granted after the screen opens but before the location
        // button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.findViewById(R.id.btn_profile_settings).performClick();
        screen.findViewById(R.id.cImg_getLoacation).performClick();

        fix(screen, 51.5, -0.12);

        // Shown as town, area and country, each followed by a comma and a line break except the
        // last.
        assertEquals("London,\nGreater London,\nUnited Kingdom",
                ((TextView) screen.findViewById(R.id.tv_location_found)).getText().toString());
        screen.findViewById(R.id.btn_save_location).performClick();
        assertEquals("United Kingdom", both("country"));
        assertEquals("Greater London", both("state"));
        assertEquals("London", both("town"));
        assertEquals(string(R.string.location_saved), ShadowToast.getTextOfLatestToast());
        // The latitude is cached as the text "51.5".
        assertEquals("51.5", prefs(R.string.profile_data).getString(string(R.string.pref_latitude), null));
    }

    /** The device reports a network location fix. */
    private static void fix(AppSettings screen, double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy, wall time and elapsed realtime are all set, so the fix counts as a complete
        // location.
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to the listeners registered with the shadow LocationManager; idle() then
        // runs what they posted.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aFixWithNoAddressWaitsForTheNextAndLeavingStopsTheUpdates() {
        AppSettings screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.findViewById(R.id.btn_profile_settings).performClick();
        screen.findViewById(R.id.cImg_getLoacation).performClick();
        // Pressed twice, so two update requests may be live, and leaving the screen must stop them
        // all.
        screen.findViewById(R.id.cImg_getLoacation).performClick();

        // Latitude 0 gives no address, so the save button stays hidden and the progress bar keeps
        // showing, waiting for the next fix.
        fix(screen, 0, -30);
        assertFalse(screen.findViewById(R.id.btn_save_location).isShown());
        assertTrue(screen.findViewById(R.id.location_progress_bar).isShown());

        controller.pause().stop().destroy();
        fix(screen, 51.5, -0.12);
        // The London fix arrives after destroy, and no latitude is cached, so no listener was
        // still taking updates.
        assertNull(prefs(R.string.profile_data).getString(string(R.string.pref_latitude), null));
    }

    private static void describe(AppSettings screen, String text) {
        // The edit button opens a dialog where the description is typed; done puts the text on the
        // screen without saving it.
        clickText(screen.findViewById(R.id.cl_basic_settings), R.string.settings_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_decription_text)).setText(text);
        dialog.findViewById(R.id.btn_description_done).performClick();
    }

    @Test
    public void theDescriptionLookingForAndSaveAllWriteWhatTheyName() {
        AppSettings screen = open();
        screen.findViewById(R.id.btn_profile_settings).performClick();
        describe(screen, "Likes long walks");
        assertEquals("Likes long walks", ((TextView) screen.findViewById(R.id.tv_text_description)).getText().toString());
        screen.findViewById(R.id.btn_save_description).performClick();
        assertEquals("Likes long walks", both("about"));
        assertEquals(string(R.string.description_saved), ShadowToast.getTextOfLatestToast());

        // Position 3 of the looking-for spinner is "Relationship"; position 2, used below, is
        // "Dating".
        select(screen, R.id.spinner_lookingFor, 3);
        screen.findViewById(R.id.btn_save_lookingFor).performClick();
        assertEquals("Relationship", both("looking_for"));
        assertEquals("Relationship", prefs(R.string.profile_data).getString(string(R.string.pref_looking_for), null));

        describe(screen, "Loves tea");
        select(screen, R.id.spinner_lookingFor, 2);
        // Save all writes the pending description and looking-for together, then closes the basic
        // settings panel.
        clickText(screen.findViewById(R.id.cl_basic_settings), R.string.settings_save_all);
        assertEquals("Loves tea", both("about"));
        assertEquals("Dating", both("looking_for"));
        assertFalse(screen.findViewById(R.id.cl_basic_settings).isShown());
    }
}
