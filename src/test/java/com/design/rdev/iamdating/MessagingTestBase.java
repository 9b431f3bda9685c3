package com.design.rdev.iamdating;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Helpers of the messages, conversation and shout tests: two or three users on one device. */
abstract class MessagingTestBase extends AppTestBase {

    /** Signs the user in and caches the profile in profile_data, as LandingScreen does on arrival. */
    protected static void as(String email, Registration p) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        idle();
        cacheProfile(p);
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

    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** A small PNG of one colour. */
    protected static byte[] png() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }
}
