/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
}
