/*
 * Buffers agent log entries as JSON objects, mirrors the whole queue into the store after each
 * change once persistIn has run, and hands entries one at a time to the Sender. flush sends oldest
 * first and removes an entry only after its send succeeds. start runs a daemon thread that
 * flushes, then waits up to DELIVER_MS or until add or stop notifies it. The instance monitor
 * guards the queue, store and thread, while a separate lock keeps flush runs from overlapping.
 */
package com.norvitra.billing.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The agent's log entries, queued (and kept in the agent's store) until the platform has them. */
public final class AgentLog {

    /**
     * Read at send time; flush sends nothing while aid is 0 or less.
     */
    public interface Ids {

        long oid();

        long aid();
    }

    public interface Sender {

        void send(long orgId, long agentId, String facility, String mnemonic, Map<String, String> fields, long epochMillis) throws Exception;
    }

    static final String STORE_KEY = "agent.log";

    /**
     * The delivery thread's longest wait between flushes; add and stop cut it short.
     */
    static final long DELIVER_MS = 2_000;

    private final Sender sender;

    private final String agentName;

    private final Ids ids;

    private final List<JSONObject> queue = new ArrayList<>();

    /**
     * Lets only one thread send at a time, while add can still queue under the instance monitor
     * during a send.
     */
    private final Object sending = new Object();

    /**
     * Null until persistIn; until then save writes nothing.
     */
    private MobileAgent.Store store;

    private Thread delivery;

    public AgentLog(Sender sender, String agentName, Ids ids) {
        this.sender = sender;
        this.agentName = agentName;
        this.ids = ids;
    }

    /** Keeps the queue in the store, so that entries survive a restart; takes up what it holds. */
    public synchronized void persistIn(MobileAgent.Store store) {
        this.store = store;
        try {
            // A stored value that is not an array of objects is dropped by the catch, keeping any
            // entries parsed before the bad one; stored entries go after any already queued.
            JSONArray a = new JSONArray(store.get(STORE_KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                queue.add(a.getJSONObject(i));
            }
        } catch (Exception ignored) {
        }
    }

    public void info(String mnemonic, String message) {
        add("info", mnemonic, message);
    }

    public void warn(String mnemonic, String message) {
        add("warn", mnemonic, message);
    }

    private synchronized void add(String severity, String mnemonic, String message) {
        try {
            // The time is taken when the entry is logged, and is sent as its epochMillis.
            queue.add(new JSONObject().put("severity", severity).put("mnemonic", mnemonic)
                    .put("message", message).put("at", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        save();
        // Wakes the delivery thread so the new entry goes out without waiting DELIVER_MS.
        notifyAll();
    }

    private void save() {
        if (store != null) {
            // Rewrites the whole array each time, so the store holds exactly the queue.
            store.set(STORE_KEY, new JSONArray(queue).toString());
        }
    }

    public synchronized int waiting() {
        return queue.size();
    }

    /** Drops every entry (a new business). */
    public synchronized void clear() {
        queue.clear();
        save();
    }

    /** Sends what it can now, oldest first, while the agent has an id; a failed send keeps the entry. */
    public void flush() {
        synchronized (sending) {
            while (ids.aid() > 0) {
                JSONObject e;
                synchronized (this) {
                    if (queue.isEmpty()) {
                        return;
                    }
                    // Peeks instead of removing, so a failed send leaves the entry at the head;
                    // the monitor is released before the network call so add is not blocked.
                    e = queue.get(0);
                }
                Map<String, String> fields = new HashMap<>();
                fields.put("severity", e.optString("severity"));
                fields.put("message", e.optString("message"));
                try {
                    sender.send(ids.oid(), ids.aid(), agentName, e.optString("mnemonic"), fields, e.optLong("at"));
                } catch (Exception failed) {
                    // The run ends on the first failure; the delivery thread tries again after its
                    // next wait.
                    return;
                }
                synchronized (this) {
                    // If clear ran during the send, the entry is already gone and nothing is
                    // removed.
                    queue.remove(e);
                    save();
                }
            }
        }
    }

    /** Delivers in the background until {@link #stop}. */
    public synchronized void start() {
        // A second start while a thread runs does nothing.
        if (delivery != null) {
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                flush();
                synchronized (this) {
                    // stop nulls delivery, so this thread sees it is no longer current and exits;
                    // a thread left over from before a restart exits the same way.
                    if (delivery != Thread.currentThread()) {
                        return;
                    }
                    try {
                        wait(DELIVER_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "billy-agent-log");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        delivery = t;
        t.start();
    }

    public synchronized void stop() {
        delivery = null;
        // Wakes the waiting thread so it exits now rather than after DELIVER_MS.
        notifyAll();
    }
}
