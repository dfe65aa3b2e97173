/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);
    void onError(E error);
}
