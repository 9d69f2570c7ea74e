/*
 * On process start, retries queued outbox entries and starts the session agent for a signed-in
 * user, then re-runs the outbox whenever a default network becomes available.
 */
package com.norvitra.billing;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

public final class App extends Application {
  @Override public void onCreate() {
    super.onCreate();
    if (Session.signedIn(this)) {
      Outbox.kick(this, Shop.oid(Session.org(this)));        // drain anything left in the outbox
      Session.startAgent(this);
    }
    // Any failure while registering the callback is swallowed, so startup carries on without the
    // online retry.
    try {
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      if (cm != null) {
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
          @Override public void onAvailable(Network network) {
            // back online: retry the outbox
            if (Session.signedIn(App.this)) Outbox.kick(App.this, Shop.oid(Session.org(App.this)));
          }
        });
      }
    } catch (Exception ignored) {}
  }
}
