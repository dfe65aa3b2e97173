/* Stand-in for Google ID (googleid, not served here): only what MainActivity calls. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    public GoogleIdTokenCredential(String idToken) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(idToken));
        this.idToken = idToken;
    }

    private static Bundle bundle(String idToken) { Bundle b = new Bundle(); b.putString(ID_TOKEN, idToken); return b; }

    public String getIdToken() { return idToken; }

    /** Reads the token from a credential's data; throws when it is not there. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String t = data.getString(ID_TOKEN);
        if (t == null) throw new IllegalArgumentException("no Google ID token in the credential's data");
        return new GoogleIdTokenCredential(t);
    }
}
