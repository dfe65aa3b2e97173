/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
}
