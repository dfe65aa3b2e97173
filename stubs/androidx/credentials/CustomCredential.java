/* Stand-in for androidx.credentials (not served here): only what MainActivity calls. */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
