/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;
    GetCredentialResponse(Credential credential) { this.credential = credential; }
    public Credential getCredential() { return credential; }
}
