package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Helpers of the messages, conversation and shout tests: two or three users on one device. */
abstract class MessagingTestBase extends AppTestBase {

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in and caches the profile in profile_data, as LandingScreen does on arrival. */
    protected static void as(String email, Registration p) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        idle();
        app().getSharedPreferences(app().getString(R.string.profile_data), Context.MODE_PRIVATE).edit()
                .putString(app().getString(R.string.pref_user_Id), p.getUser_Id())
                .putString(app().getString(R.string.pref_nickname), p.getNickname())
                .putString(app().getString(R.string.pref_gender), p.getUser_gender())
                .putString(app().getString(R.string.pref_age), p.getAge())
                .putInt(app().getString(R.string.pref_absolute_height), p.getHeight())
                .putBoolean(app().getString(R.string.pref_vip), p.isVip())
                .putBoolean(app().getString(R.string.pref_verified), p.isVerified())
                .putString(app().getString(R.string.pref_credit_amount), p.getCredit_amount())
                .putString(app().getString(R.string.pref_units), p.getUnits())
                .putString(app().getString(R.string.pref_latitude), p.getLatitude())
                .putString(app().getString(R.string.pref_longitude), p.getLongitude())
                .commit();
    }

    /** The conversation screen as the inbox opens it. */
    protected static ActivityController<ConversationView> conversation(String otherId, String otherNickname) {
        Intent intent = new Intent(app(), ConversationView.class)
                .putExtra("other_id", otherId).putExtra("other_nickname", otherNickname);
        ActivityController<ConversationView> screen = Robolectric.buildActivity(ConversationView.class, intent).setup();
        idle();
        return screen;
    }

    /** Types the text and taps send, as a finger would (a tap reaches only a clickable button). */
    protected static void send(ConversationView screen, String text) {
        ((EditText) screen.findViewById(R.id.et_msg_enter)).setText(text);
        tap(screen.findViewById(R.id.btn_send));
    }

    /** One user writes to another from the conversation screen, then leaves it. */
    protected static void write(String email, Registration from, Registration to, String text) {
        as(email, from);
        ActivityController<ConversationView> screen = conversation(to.getUser_Id(), to.getNickname());
        send(screen.get(), text);
        screen.pause().stop().destroy();
        idle();
    }

    /** The signed-in user's inbox list. */
    protected static RecyclerView inbox(Registration me, String email) {
        as(email, me);
        Messages inbox = Robolectric.buildActivity(Messages.class).setup().get();
        idle();
        return inbox.findViewById(R.id.rv_msg);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The stored value at a path, read once. */
    protected DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** A small PNG of one colour. */
    protected static byte[] png() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }
}
