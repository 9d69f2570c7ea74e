package com.norvitra.billing.agent;

import com.norvitra.billing.Api;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/** The agent platform's client, over HTTP at the API base. */
public final class AgentPlatform {

    static final String PATH = "/api/agent/";

    static final int TIMEOUT_MS = 15_000;

    /** What the agent tells the platform about itself. */
    public static final class Registration {

        public long oid;

        public String name, hostname, mappedName, type, version;
    }

    /** The platform answered, and said no. */
    public static final class Refused extends Exception {

        public final int status;

        public Refused(int status, String message) {
            super("HTTP " + status + ": " + message);
            this.status = status;
        }
    }

    /** The agent's new id. */
    public long register(Registration r) throws Exception {
        JSONObject o = call("register.php", new JSONObject().put("oid", r.oid).put("name", r.name)
                .put("hostname", r.hostname).put("mcn", r.mappedName).put("type", r.type).put("version", r.version));
        return o.getLong("id");
    }

    public boolean isRegistered(long aid) throws Exception {
        return call("registered.php", new JSONObject().put("aid", aid)).optBoolean("registered");
    }

    public void heartbeat(long aid) throws Exception {
        call("heartbeat.php", new JSONObject().put("aid", aid));
    }

    /** One log entry. */
    public void notify(long orgId, long agentId, String facility, String mnemonic, Map<String, String> fields, long epochMillis) throws Exception {
        call("log.php", new JSONObject().put("oid", orgId).put("aid", agentId).put("facility", facility)
                .put("mnemonic", mnemonic).put("fields", new JSONObject(fields)).put("at", epochMillis));
    }

    /** Posts to the platform; IOException when it does not answer (or fails), Refused when it says no. */
    static JSONObject call(String path, JSONObject body) throws Exception {
        Api.Reply r = Api.post(PATH + path, body, TIMEOUT_MS);
        if (r.code == 0 || r.code >= 500) {
            throw new IOException("HTTP " + r.code + " from the agent platform");
        }
        if (!r.ok()) {
            throw new Refused(r.code, r.text);
        }
        JSONObject o = r.obj();
        return o == null ? new JSONObject() : o;
    }
}
