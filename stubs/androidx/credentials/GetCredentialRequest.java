// Stand-in for the Credential Manager's request: the options it asks for, in order.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> mOptions;

    private GetCredentialRequest(List<CredentialOption> options) {
        mOptions = options;
    }

    public List<CredentialOption> getCredentialOptions() {
        return mOptions;
    }

    public static final class Builder {
        private final List<CredentialOption> mOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            mOptions.add(option);
            return this;
        }

        /**
         * Builds even with no options added, unlike the library, whose request throws
         * IllegalArgumentException on an empty option list.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(mOptions));
        }
    }
}
