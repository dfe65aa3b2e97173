/*
 * Stand-in for androidx.credentials (not served here): only what MainActivity calls. As on a
 * device with no Google account, a request ends in NoCredentialException. Only a test's own call
 * may set ANSWER.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {

    /** The Credential that a request gets, or the GetCredentialException it ends in; null (the default): no account. */
    public static Object ANSWER;

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb) {
        Object a = ANSWER != null ? ANSWER : new NoCredentialException();
        executor.execute(() -> {
            if (a instanceof Credential) cb.onResult(new GetCredentialResponse((Credential) a));
            else cb.onError((GetCredentialException) a);
        });
    }
}
