// Stand-in for the Firebase Auth client: in-memory email/password accounts, one set per app.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new WeakHashMap<>();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, a -> new FirebaseAuth());
        }
    }

    /**
     * Failures here are plain FirebaseAuthException, whereas Firebase uses subclasses such as
     * FirebaseAuthInvalidUserException and FirebaseAuthInvalidCredentialsException.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid."));
        }
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    /**
     * Any email and password are stored as given, with no format or length check, and the task is
     * already complete; Firebase rejects weak passwords and malformed emails and finishes
     * asynchronously.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email);
        users.put(email, user);
        passwords.put(email, password);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
