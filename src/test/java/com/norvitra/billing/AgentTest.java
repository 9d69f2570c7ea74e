package com.norvitra.billing;

import com.norvitra.billing.agent.CommandQueue;
import com.norvitra.billing.agent.MobileAgent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AgentPlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgentTest extends Host {

  private MobileAgent agent;
  private AgentPlatformServer platform;

  @Before public void quickAgent() {
    agent = Session.agent(app);
    agent.setHeartbeatMs(100);
    agent.setFirstRetryMs(100);
    platform = server.platform;
  }

  private long listening() throws InterruptedException {
    until(() -> agent.state().equals("listening on " + CommandQueue.name(agent.agentId())));
    return agent.agentId();
  }

  @Test public void platformStopsTheAgentUntilAFreshSignIn() throws Exception {
    signIn();
    long aid = listening();
    assertEquals(List.of(aid), platform.agents());
    until(() -> platform.heartbeats(aid) > 0 && platform.log().contains("agent_registered"));
    assertTrue(platform.log().contains("agent_started"));

    long stop = platform.put(CommandQueue.name(aid), "stop", new JSONObject().put("reason", "phone lost"), 101, aid);
    until(() -> agent.state().equals("stopped by the platform"));
    assertEquals("this Billy POS stops and stays stopped", platform.reply(stop));
    assertEquals("phone lost", agent.stoppedReason());

    app.onCreate();                                      // the app starts again
    assertEquals("stopped by the platform", agent.state());
    signIn();
    listening();
    assertFalse(agent.isStopped());
  }

  @Test public void signOutStopsTheAgentAndForgetsTheBusiness() throws Exception {
    signIn();
    listening();
    PrinterPrefs.refreshBusiness(app, 101);
    Session.signOut(app);
    assertFalse(PrinterPrefs.businessSet(app));
    assertFalse(Session.signedIn(app));
    assertEquals("stopped", agent.state());
  }

  @Test public void foreignCommandsForgottenAgentsAndLostLinks() throws Exception {
    signIn();
    long aid = listening();
    long foreign = platform.put(CommandQueue.name(aid), "stop", null, 101, aid + 1);
    long ping = platform.put(CommandQueue.name(aid), "ping", null, 101, aid);
    until(() -> platform.reply(ping) != null);
    assertEquals("error: unknown command ping", platform.reply(ping));
    assertNull(platform.reply(foreign));
    assertFalse(agent.isStopped());

    platform.forget(aid);                               // the next heartbeat is refused: a new registration
    until(() -> agent.agentId() > aid);
    listening();

    int port = server.port();
    server.stop();
    until(() -> !agent.state().startsWith("listening"));
    until(() -> agent.log().waiting() > 0);             // connection_lost waits for the platform
    server.start(port);
    listening();
    until(() -> platform.log().contains("connection_lost"));
  }
}
