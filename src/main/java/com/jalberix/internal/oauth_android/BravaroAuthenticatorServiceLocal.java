/*
 * Hands whoever binds to it the binder of a BravaroAuthenticator built fresh on each bind for this
 * service.
 */
package com.jalberix.internal.oauth_android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BravaroAuthenticatorServiceLocal extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        final BravaroAuthenticator authenticator = new BravaroAuthenticator(this);

        return authenticator.getIBinder();
    }
}
