/* Stand-in for Google ID (googleid, not served here): only what MainActivity calls. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;
    private GetSignInWithGoogleOption(String serverClientId) { this.serverClientId = serverClientId; }
    public String getServerClientId() { return serverClientId; }

    public static final class Builder {
        private final String serverClientId;
        public Builder(String serverClientId) { this.serverClientId = serverClientId; }
        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(serverClientId); }
    }
}
