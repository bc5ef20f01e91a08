// Stand-in for the Credential Manager's request to clear the app's credential state.
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
