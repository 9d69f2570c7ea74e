/*
 * STAND-IN for the agent platform, which can't be had here: it registers agents, counts their heartbeats
 * (refusing ids that it doesn't know), keeps their log entries, and holds each agent's command queue with
 * the replies. Served by ShopServer at the same address, under /api/agent/. Not part of the app.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentPlatformServer {

    private final Map<Long, JSONObject> agents = new HashMap<>();

    private final List<JSONObject> log = new ArrayList<>();

    private final Map<String, JSONArray> queues = new HashMap<>();

    private final Map<Long, String> replies = new HashMap<>();

    private long nextAid = 900;

    private long nextCommand = 1;

    /** An agent's queue. */
    public static String queue(long aid) {
        return "agent." + aid + ".commands";
    }

    synchronized ShopServer.Reply handle(String path, JSONObject in) throws Exception {
        long aid = in.optLong("aid");
        switch (path) {
            case "register.php": {
                long id = nextAid++;
                agents.put(id, new JSONObject(in.toString()).put("id", id).put("heartbeats", 0));
                return new ShopServer.Reply(200, new JSONObject().put("id", id));
            }
            case "registered.php":
                return new ShopServer.Reply(200, new JSONObject().put("registered", agents.containsKey(aid)));
            case "heartbeat.php":
            case "log.php":
                if (!agents.containsKey(aid)) return ShopServer.reply(404, "error", "unknown agent " + aid);
                if (path.equals("log.php")) log.add(in);
                else agents.get(aid).put("heartbeats", agents.get(aid).getInt("heartbeats") + 1);
                return ShopServer.reply(200, "ok", "");
            case "queue/poll.php": {
                JSONArray waiting = queues.remove(in.getString("queue"));
                return new ShopServer.Reply(200, new JSONObject().put("commands", waiting == null ? new JSONArray() : waiting));
            }
            case "queue/reply.php":
                replies.put(in.getLong("id"), in.getString("reply"));
                return ShopServer.reply(200, "ok", "");
            case "queue/put.php": {
                JSONObject a = agents.get(aid);
                if (a == null) return ShopServer.reply(404, "error", "unknown agent " + aid);
                long id = put(queue(aid), in.getString("name"), in.optJSONObject("params"), a.getLong("oid"), aid);
                return new ShopServer.Reply(200, new JSONObject().put("id", id));
            }
            default:
                return ShopServer.reply(404, "error", "no such path");
        }
    }

    /** Puts a command, addressed to a business and an agent, on a queue; returns its id. */
    public synchronized long put(String queue, String name, JSONObject params, long oid, long aid) throws Exception {
        long id = nextCommand++;
        queues.computeIfAbsent(queue, q -> new JSONArray()).put(new JSONObject().put("id", id).put("name", name)
                .put("params", params == null ? new JSONObject() : params).put("oid", oid).put("aid", aid));
        return id;
    }

    /** The reply to a command; null while there is none. */
    public synchronized String reply(long command) {
        return replies.get(command);
    }

    /** The registered agents' ids, oldest first. */
    public synchronized List<Long> agents() {
        List<Long> ids = new ArrayList<>(agents.keySet());
        ids.sort(null);
        return ids;
    }

    public synchronized int heartbeats(long aid) {
        JSONObject a = agents.get(aid);
        return a == null ? 0 : a.optInt("heartbeats");
    }

    /** Drops an agent, as the platform's operator can. */
    public synchronized void forget(long aid) {
        agents.remove(aid);
    }

    /** The mnemonics of the log entries received, in order. */
    public synchronized List<String> log() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : log) out.add(e.optString("mnemonic"));
        return out;
    }
}
