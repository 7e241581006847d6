/*
 * Keeps the app's FirebaseAnalytics instance in a public static field and runs anonymous Firebase
 * sign-in. initFireBaseAnalytics must run before fbAnonymousSignIn for the new uid to be saved,
 * because mContext is set only there and the sign-in callback skips saving while it is null.
 */
package in.co.cc.nsdk.managers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Holds the Firebase Analytics instance and the Firebase user of this install.
 */
public class FirebaseManager {

    private static final String TAG = "FirebaseManager";

    /**
     * Null until initFireBaseAnalytics runs.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    private static FirebaseManager sInstance;
    private Context mContext;

    public static FirebaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseManager();
        }
        return sInstance;
    }

    public void initFireBaseAnalytics(Context context) {
        mContext = context.getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Signs in anonymously unless a user is already signed in; the user id is kept in SPManager.
     */
    public void fbAnonymousSignIn() {
        // An existing user, such as one signed in with ApiManager's custom token, is kept as is,
        // and the id stored in SPManager is left untouched.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return;
        }
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    String uid = task.getResult().getUser().getUid();
                    Log.e(TAG, "Anonymous sign-in done, uid " + uid);
                    if (mContext != null) {
                        SPManager.getInstance(mContext).setFirebaseAuthId(uid);
                    }
                } else {
                    Log.e(TAG, "Anonymous sign-in failed: " + task.getException());
                }
            }
        });
    }

    /**
     * Reads the live FirebaseAuth user rather than the id saved in SPManager; null when no one is
     * signed in.
     */
    public String getFirebaseUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }
}
