/*
 * Fetches the refreshed Firebase instance ID token whenever it changes, without storing or sending
 * it anywhere.
 */
package com.fenvoza.library.fonito;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CustomFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
    }
}
