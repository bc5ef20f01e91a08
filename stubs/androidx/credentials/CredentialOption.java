// Stand-in for the Credential Manager's request option: the kind of credential a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
