// Stand-in for the Credential Manager's failure: the credential state could not be cleared.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(String message) {
        super(message);
    }
}
