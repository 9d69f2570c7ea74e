/*
 * Names each agent's command queue and, through Poller, links a receiver to it by polling the
 * platform over HTTP. connect polls once on the calling thread, so an unreachable platform fails
 * the call itself; after that a daemon thread handles each fetched command, sleeps POLL_MS and
 * polls again until the returned Closeable is closed or an error ends the loop. A reply from the
 * receiver is posted back with the command's id.
 */
package com.norvitra.billing.agent;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** The agent's command queue on the platform. */
public final class CommandQueue {

    private CommandQueue() {
    }

    /**
     * Example: aid 42 gives "agent.42.commands".
     */
    public static String name(long aid) {
        return "agent." + aid + ".commands";
    }

    /** Links a queue to the receiver until the returned connection is closed; onLost when the link breaks. */
    public interface Connector {

        Closeable connect(String queueName, CommandReceiver receiver, Runnable onLost) throws Exception;
    }

    /** The app's connector: polls the queue over HTTP at the API base and posts each reply back. */
    public static final class Poller implements Connector {

        static final long POLL_MS = 500;

        @Override
        public Closeable connect(String queueName, CommandReceiver receiver, Runnable onLost) throws Exception {
            JSONArray first = poll(queueName);      // throws while the platform cannot be reached
            // Closing only clears this flag; the thread stops at its next check, after any handle,
            // sleep or poll in progress.
            AtomicBoolean open = new AtomicBoolean(true);
            Thread t = new Thread(() -> {
                try {
                    JSONArray commands = first;
                    while (open.get()) {
                        // Checking open here stops handling the rest of a batch once the
                        // connection is closed.
                        for (int i = 0; i < commands.length() && open.get(); i++) {
                            handle(queueName, receiver, commands.getJSONObject(i));
                        }
                        Thread.sleep(POLL_MS);
                        if (open.get()) {
                            commands = poll(queueName);
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // After close a failure is not reported; before close onLost runs and the
                    // thread ends, so reconnecting is the caller's task.
                    if (open.get()) {
                        onLost.run();
                    }
                }
            }, "billy-agent-queue-poll");
            t.setDaemon(true);
            t.start();
            return () -> open.set(false);
        }

        private static JSONArray poll(String queueName) throws Exception {
            JSONArray a = AgentPlatform.call("queue/poll.php", new JSONObject().put("queue", queueName))
                    .optJSONArray("commands");
            // An answer without "commands" counts as an empty batch.
            return a == null ? new JSONArray() : a;
        }

        private static void handle(String queueName, CommandReceiver receiver, JSONObject c) throws Exception {
            Map<String, String> params = new HashMap<>();
            JSONObject p = c.optJSONObject("params");
            // A command without params gets an empty map; each value becomes text through
            // optString.
            for (Iterator<String> k = p == null ? null : p.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                params.put(key, p.optString(key));
            }
            // A null reply posts nothing; an exception from receive or from the reply post ends
            // the polling loop through onLost.
            String reply = receiver.receive(c.optString("name"), params, c.optLong("oid"), c.optLong("aid"));
            if (reply != null) {
                AgentPlatform.call("queue/reply.php", new JSONObject().put("queue", queueName)
                        .put("id", c.opt("id")).put("reply", reply));
            }
        }
    }
}
