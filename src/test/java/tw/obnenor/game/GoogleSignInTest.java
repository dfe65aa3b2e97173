/*
 * Checks the script that googleSignIn sends back as onAppGoogle(idToken, error): the token with a
 * null error on success, null with cancelled on a cancel, and null with failed otherwise.
 * CredentialManager.ANSWER picks the outcome and is cleared after each test.
 */
package tw.obnenor.game;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import androidx.credentials.exceptions.GetCredentialCancellationException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @After public void reset() { CredentialManager.ANSWER = null; }

    private static List<String> signIn(MainActivity a) throws Exception {
        return App.page(a, 1, b -> b.googleSignIn("server-client.apps"));
    }

    private static List<String> answer(String args) { return List.of("window.onAppGoogle && onAppGoogle(" + args + ")"); }

    @Test public void signInAnswersThePage() throws Exception {
        MainActivity a = App.launch();
        // With ANSWER null the request ends in NoCredentialException, whose simple class name
        // follows failed: in the error.
        assertEquals(answer("null,\"failed:NoCredentialException\""), signIn(a));

        CredentialManager.ANSWER = new GoogleIdTokenCredential("id-token-1");
        assertEquals(answer("\"id-token-1\",null"), signIn(a));

        CredentialManager.ANSWER = new GetCredentialCancellationException();
        assertEquals(answer("null,\"cancelled\""), signIn(a));

        CredentialManager.ANSWER = new CustomCredential("other.type", new Bundle());
        assertEquals(answer("null,\"failed\""), signIn(a));
        // Even with the Google ID token type, a credential whose Bundle is empty still fails, so
        // the type alone is not enough.
        CredentialManager.ANSWER = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle());
        assertEquals(answer("null,\"failed\""), signIn(a));
    }
}
