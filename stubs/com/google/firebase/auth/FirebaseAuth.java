/* Stand-in for Firebase Auth's FirebaseAuth (not served by any registry). signInAnonymously makes a
 * user with a random uid (UUID.randomUUID); signInWithCustomToken succeeds for a non-empty token with a
 * uid derived from the token text (UUID.nameUUIDFromBytes) and fails for a null or empty one. The signed-in user
 * becomes the current user; state listeners are told once when added and on each change of user.
 * Tasks are complete when returned and listeners are called synchronously. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<AuthStateListener>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) sInstance = new FirebaseAuth();
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        if (listener == null) return;
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    /**
     * Always makes a new user with a new uid; Firebase returns the user already signed in
     * anonymously instead.
     */
    public Task<AuthResult> signInAnonymously() {
        return signIn(UUID.randomUUID().toString());
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("no token"));
        }
        return signIn(UUID.nameUUIDFromBytes(token.getBytes(Charset.forName("UTF-8"))).toString());
    }

    private Task<AuthResult> signIn(String uid) {
        final FirebaseUser user = new User(uid);
        FirebaseUser previous;
        synchronized (this) {
            previous = currentUser;
            currentUser = user;
        }
        if (previous == null || !previous.getUid().equals(uid)) {
            for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static final class User extends FirebaseUser {
        private final String uid;

        User(String uid) {
            this.uid = uid;
        }

        @Override
        public String getUid() {
            return uid;
        }
    }
}
