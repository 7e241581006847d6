/* Stand-in for Firebase Auth's FirebaseUser (not served by any registry): a signed-in user; the
 * stand-in FirebaseAuth makes them. */
package com.google.firebase.auth;

public abstract class FirebaseUser {

    public abstract String getUid();
}
