// Stand-in for the Credential Manager's response: the credential found.
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential mCredential;

    public GetCredentialResponse(Credential credential) {
        mCredential = credential;
    }

    public Credential getCredential() {
        return mCredential;
    }
}
