// Stand-in for the Credential Manager's custom credential: a provider-defined type whose Bundle the provider's library reads.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
