// Stand-in for the Google ID sign-in option: which server the token is for, and whether only authorised accounts qualify.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final String mServerClientId;
    private final boolean mFilterByAuthorizedAccounts;

    private GetGoogleIdOption(String serverClientId, boolean filterByAuthorizedAccounts) {
        mServerClientId = serverClientId;
        mFilterByAuthorizedAccounts = filterByAuthorizedAccounts;
    }

    public String getServerClientId() {
        return mServerClientId;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return mFilterByAuthorizedAccounts;
    }

    public static final class Builder {
        private String mServerClientId;
        private boolean mFilterByAuthorizedAccounts = true;

        public Builder setServerClientId(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            mFilterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        /** No chooser is shown here: the account is always taken without asking. */
        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(mServerClientId, mFilterByAuthorizedAccounts);
        }
    }
}
