// Stand-in for the Credential Manager's failure: a credential request that could not be answered.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
