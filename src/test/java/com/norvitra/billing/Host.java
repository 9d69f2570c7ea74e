/*
 * Base for the tests that need the app running against a local ShopServer. Before each test it
 * starts the server on a free port, points the app's API at it, clears WorkManager's and
 * androidx.startup's singletons and starts the app with Start.phone. After each test it signs out
 * and stops the server, and until lets a test wait for background work while the main looper keeps
 * running.
 */
package com.norvitra.billing;

import android.app.Application;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's part for a test: the stand-in servers, WorkManager's start-up provider, a sign-in. */
public abstract class Host {

  protected ShopServer server;
  protected Application app;

  @Before public void startHost() throws Exception {
    server = new ShopServer();
    System.setProperty(Api.BASE_PROPERTY, server.start(0));
    app = RuntimeEnvironment.getApplication();
    // WorkManager's and androidx.startup's statics outlive a test
    for (Field f : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
        WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
      f.setAccessible(true);
      f.set(null, null);
    }
    Start.phone(app);
  }

  @After public void stopHost() {
    Session.signOut(app);
    server.stop();
  }

  protected void signIn() { Session.signIn(app, server.business(), server.user()); }

  /** Runs the main looper until ok holds; fails after 15 s. */
  protected static void until(BooleanSupplier ok) throws InterruptedException {
    // Each pass runs the tasks queued on the main looper, then sleeps 20 ms so other threads can
    // progress.
    long end = System.currentTimeMillis() + 15_000;
    while (!ok.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
