// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * An in-memory sign-in service: accounts live as long as the process. The calls return finished
 * Tasks, whose listeners run on the main looper. Emails are compared without regard to case.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String UID_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<String, FirebaseUser>();
    private final Map<String, String> passwordsByUid = new HashMap<String, String>();
    private final Random random = new Random();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) {
            return fail("The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(newUid(), key);
        usersByEmail.put(key, user);
        passwordsByUid.put(user.getUid(), password);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail("The email address is badly formatted.");
        }
        FirebaseUser user = usersByEmail.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return fail("There is no user record corresponding to this identifier."
                    + " The user may have been deleted.");
        }
        if (!passwordsByUid.get(user.getUid()).equals(password)) {
            return fail("The password is invalid or the user does not have a password.");
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** For tests only: forgets every account and signs out. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.usersByEmail.clear();
            INSTANCE.passwordsByUid.clear();
            INSTANCE.currentUser = null;
        }
    }

    private static Task<AuthResult> fail(String message) {
        return Tasks.forException(new Exception(message));
    }

    /** 28 letters and digits, like the service's user ids. */
    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
