package com.norvitra.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.norvitra.billing.agent.AgentPlatform;
import com.norvitra.billing.agent.CommandQueue;
import com.norvitra.billing.agent.MobileAgent;

import org.json.JSONObject;

/** The signed-in business (org) and user, kept on the phone. The sign-in service hands them in. */
public final class Session {
  private Session() {}

  private static final String PREFS = "billy.session";
  private static MobileAgent agent;
  private static Context agentApp;

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static boolean signedIn(Context ctx) { return Shop.oid(org(ctx)) > 0; }

  /** The business; an empty object when signed out. */
  public static JSONObject org(Context ctx) { return json(prefs(ctx).getString("org", "{}")); }

  public static JSONObject user(Context ctx) { return json(prefs(ctx).getString("user", "{}")); }

  private static JSONObject json(String s) {
    try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
  }

  /** Keeps the business and user, and starts the agent afresh for the business. */
  public static void signIn(Context ctx, JSONObject org, JSONObject user) {
    prefs(ctx).edit().putString("org", org.toString()).putString("user", user.toString()).commit();
    agent(ctx).signedInAfresh(Shop.oid(org));
  }

  /** Stops the agent, drops the cached printer policy and forgets the business. */
  public static void signOut(Context ctx) {
    agent(ctx).signedOut();
    PrinterPrefs.clear(ctx);
    prefs(ctx).edit().clear().commit();
  }

  /** Starts the app's agent for the signed-in business. */
  public static void startAgent(Context ctx) { agent(ctx).signedIn(Shop.oid(org(ctx))); }

  /** The one agent of the app. */
  public static synchronized MobileAgent agent(Context ctx) {
    Context app = ctx.getApplicationContext();
    if (agent == null || agentApp != app) {
      if (agent != null) agent.signedOut();
      SharedPreferences p = app.getSharedPreferences("billy.agent", Context.MODE_PRIVATE);
      agent = new MobileAgent("Billy POS", "mobile", BuildConfig.VERSION_NAME, Build.MODEL, null,
          new MobileAgent.Store() {
            @Override public String get(String key, String dflt) { return p.getString(key, dflt); }
            @Override public void set(String key, String value) { p.edit().putString(key, value).commit(); }
          }, new AgentPlatform(), new CommandQueue.Poller());
      agentApp = app;
    }
    return agent;
  }
}
