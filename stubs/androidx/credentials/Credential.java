// Stand-in for the Credential Manager's credential: a type and the data of that type.
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String mType;
    private final Bundle mData;

    protected Credential(String type, Bundle data) {
        mType = type;
        mData = data;
    }

    public String getType() {
        return mType;
    }

    public Bundle getData() {
        return mData;
    }
}
