package com.norvitra.billing;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app under Robolectric, its host here, beside the stand-in servers. Robolectric
 * creates the Application from the manifest; this does the rest of the phone's part: WorkManager's start-up
 * provider and a network, the sign-in that the sign-in service would hand in, the app's next start, the
 * printer screen.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void start() throws Exception {
        ShopServer server = new ShopServer();
        System.setProperty(Api.BASE_PROPERTY, server.start(0));
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        Session.signIn(app, server.business(), server.user());
        app.onCreate();
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(screen.findViewById(android.R.id.content));
        System.out.println("Agent: " + Session.agent(app).state());
    }

    /** The phone's part that Robolectric leaves out: a validated network and WorkManager's start-up provider. */
    static void phone(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities net = ShadowNetworkCapabilities.newInstance();
        shadowOf(net).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), net);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.norvitra.billing.androidx-startup");
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            String mark = v instanceof RadioButton ? (((RadioButton) v).isChecked() ? "(x) " : "( ) ") : "";
            System.out.println(mark + ((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            show(((ViewGroup) v).getChildAt(i));
        }
    }
}
