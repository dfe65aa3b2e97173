/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials;

public final class GetCredentialRequest {
    public static final class Builder {
        public Builder addCredentialOption(CredentialOption o) { return this; }
        public GetCredentialRequest build() { return new GetCredentialRequest(); }
    }
}
