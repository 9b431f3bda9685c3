package com.design.rdev.iamdating;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account tests: clicking buttons by their text, reading the database, logging in. */
abstract class AccountTestBase extends AppTestBase {

    /** Clicks the shown view whose text is the given string resource. */
    static void click(Activity screen, int text) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(text));
        assertNotNull("no button " + screen.getString(text), view);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The value at a database path, as the app would read it. */
    Object read(String path) {
        Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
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

    /** Types the email and password on a fresh LoginScreen and taps Log in. */
    static LoginScreen logIn(String email, String password) {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_username)).setText(email);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        click(screen, R.string.login_button);
        return screen;
    }

    /** Starts the activity the screen asked for. */
    static <T extends Activity> T next(Activity screen, Class<T> expected) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static String nextName(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
