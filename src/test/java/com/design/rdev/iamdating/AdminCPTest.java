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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdminCPTest extends AppTestBase {

    private static final String ADMIN = "admin@app.example";

    /** The admin signed in, on a fresh panel. */
    private AdminCP adminPanel() {
        signedIn(ADMIN);
        return Robolectric.buildActivity(AdminCP.class).setup().get();
    }

    private static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Lays the list out again after its panel was shown, and returns the row holding the text. */
    private static View row(RecyclerView list, int id, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(id)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static Object read(DatabaseReference ref) {
        Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Registers on LoginScreen's register panel, as a new user does; returns the new uid. */
    private static String register(String email) {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login.Doregister(null);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_reg_password)).setText(PASSWORD);
        login.findViewById(R.id.cb_privacy_policy).performClick();
        click(login.getWindow().getDecorView(), R.id.btn_register_submit);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void theAdminSignsInAndVerifiesAUserWhoSentAPhoto() throws Exception {
        String eve = signedIn("eve@example.com");
        profile(eve, "Eve", "Female", 30, false, false, 0, 51.5, -0.12);
        File photo = File.createTempFile("verify", ".png");
        ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", photo);
        // What Verification writes once the photo is uploaded
        db.child("Administrator").child("verifications").child(eve).child("photo_url").setValue(Uri.fromFile(photo).toString());
        db.child("Administrator").child("new_user_profile").child(eve).child("verificationComplete").setValue(true);
        db.child("user_profiles").child(eve).child("verified").setValue(true);
        signedIn(ADMIN);
        FirebaseAuth.getInstance().signOut();

        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(ADMIN);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        click(login.getWindow().getDecorView(), R.id.btn_login);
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
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 4 * ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        DatabaseReference payload = db.child("admin_notifications").child("verification_notifications").child(eve);
        click(row, R.id.btn_unverify);
        assertEquals(false, read(db.child("user_profiles").child(eve).child("verified")));
        assertEquals("token-" + eve, read(payload.child("token")));
        assertEquals("Hello, Eve. Unfortunately, your profile could not be verified. Please try again!",
                read(payload.child("message")));

        click(row, R.id.btn_verify);
        assertEquals(true, read(db.child("search").child(eve).child("verified")));
        assertEquals("Congrats, Eve! Your profile has been verified! You can now use I am Dating! app features :)",
                read(payload.child("message")));
        assertFalse(row.findViewById(R.id.btn_unverify).isEnabled());
    }
}
