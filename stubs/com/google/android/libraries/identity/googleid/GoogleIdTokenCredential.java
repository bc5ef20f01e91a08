// Stand-in for the Google ID token credential: the signed-in account's id, names and ID token, carried in a Bundle.
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

import androidx.credentials.CustomCredential;

/**
 * Unlike the library class, this stub has no given name, family name or phone number.
 */
public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private static final String KEY_ID = "id";
    private static final String KEY_ID_TOKEN = "id_token";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_PROFILE_PICTURE_URI = "profile_picture_uri";

    private final String mId;
    private final String mIdToken;
    private final String mDisplayName;
    private final Uri mProfilePictureUri;

    public GoogleIdTokenCredential(String id, String idToken, String displayName, Uri profilePictureUri) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(id, idToken, displayName, profilePictureUri));
        mId = id;
        mIdToken = idToken;
        mDisplayName = displayName;
        mProfilePictureUri = profilePictureUri;
    }

    /**
     * A Bundle missing keys yields null fields here, where the library throws
     * GoogleIdTokenParsingException.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String picture = data.getString(KEY_PROFILE_PICTURE_URI);
        return new GoogleIdTokenCredential(data.getString(KEY_ID), data.getString(KEY_ID_TOKEN),
                data.getString(KEY_DISPLAY_NAME), picture == null ? null : Uri.parse(picture));
    }

    private static Bundle toBundle(String id, String idToken, String displayName, Uri profilePictureUri) {
        Bundle data = new Bundle();
        data.putString(KEY_ID, id);
        data.putString(KEY_ID_TOKEN, idToken);
        data.putString(KEY_DISPLAY_NAME, displayName);
        if (profilePictureUri != null) {
            data.putString(KEY_PROFILE_PICTURE_URI, profilePictureUri.toString());
        }
        return data;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getProfilePictureUri() {
        return mProfilePictureUri;
    }
}
