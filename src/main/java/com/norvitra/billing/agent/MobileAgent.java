/*
 * Runs a background agent for one signed-in business: signing in starts a command-queue loop and a
 * heartbeat loop on daemon threads, and signing out or a platform "stop" command halts them. The
 * queue loop makes sure the platform knows an agent id for the business, keeps it in the Store,
 * connects the command queue, then waits on the shared wake monitor until the link is lost, a
 * heartbeat is refused or the agent halts. Each start gets a new run number, and halt bumps it, so
 * loops from an older run see live() turn false and exit. A stop command saves a stopped flag that
 * blocks later signedIn calls until signedInAfresh clears it.
 */
package com.norvitra.billing.agent;

import java.io.Closeable;
import java.util.Map;

public final class MobileAgent {
    public static final long HEARTBEAT_MS = 60_000;
    public static final long FIRST_RETRY_MS = 5_000;
    /**
     * Cap on every backoff wait: 300000 ms, five minutes.
     */
    public static final long MAX_RETRY_MS = 5 * 60_000;

    public static final String AGENT_ID = "agent.id";
    public static final String AGENT_ORG_ID = "agent.org_id";
    /**
     * Holds "1" while the agent is stopped for good; any other value, including a missing key,
     * reads as running.
     */
    public static final String STOPPED = "agent.stopped";
    public static final String STOPPED_REASON = "agent.stopped.reason";

    public static final String STOP_COMMAND = "stop";

    /**
     * Longest time the stop thread keeps flushing the log before it halts the agent.
     */
    static final long STOP_FLUSH_MS = 10_000;

    public interface StopListener {

        void stopped(String reason);
    }

    /**
     * Read once into a local in tellStopped, so a concurrent onStopped cannot change it between
     * the null check and the call.
     */
    private volatile StopListener stopListener;

    public void onStopped(StopListener l) {
        stopListener = l;
    }

    public boolean isStopped() {
        return "1".equals(store.get(STOPPED, ""));
    }

    public String stoppedReason() {
        return store.get(STOPPED_REASON, "");
    }

    /**
     * Clears both stop keys before delegating, so the isStopped check in signedIn passes; being
     * synchronized, no signedIn or signedOut can run between the clear and the start.
     */
    public synchronized void signedInAfresh(long businessId) {
        store.set(STOPPED, "");
        store.set(STOPPED_REASON, "");
        signedIn(businessId);
    }

    /**
     * The flag is saved at once, but halting happens on a new thread, so the command handler can
     * return its reply while pending log entries drain.
     */
    private void stopForGood(final String reason) {
        store.set(STOPPED_REASON, reason);
        store.set(STOPPED, "1");
        trace("The platform told " + agentName + " to stop; it stays stopped");

        // Give the log a short while to deliver pending entries before halting.
        start(() -> {
            long until = System.currentTimeMillis() + STOP_FLUSH_MS;
            try {
                Thread.sleep(200);
                // Flushes every 200 ms until nothing is waiting or STOP_FLUSH_MS has passed; an
                // interrupt only cuts the wait short, and the halt below still runs.
                while (System.currentTimeMillis() < until) {
                    log.flush();
                    if (log.waiting() == 0) {
                        break;
                    }
                    Thread.sleep(200);
                }
            } catch (InterruptedException ignored) {
            }
            // Takes the agent lock, as signedIn and signedOut do, so halting cannot interleave
            // with a sign-in.
            synchronized (MobileAgent.this) {
                halt();
                log.stop();
                state = "stopped by the platform";
            }
            tellStopped(reason);
        }, "billy-agent-stop-command");
    }

    private void tellStopped(String reason) {
        StopListener l = stopListener;
        if (l != null) {
            try {
                // A listener's runtime exception is traced and dropped, so it cannot end the stop
                // thread or a signedIn call.
                l.stopped(reason);
            } catch (RuntimeException e) {
                trace("The app could not be told about the stop: " + e);
            }
        }
    }

    public interface AgentIdListener {

        void agentId(long agentId);
    }

    public interface Store {

        String get(String key, String dflt);

        void set(String key, String value);
    }

    public interface Tracer {

        void line(String line);
    }

    /**
     * Static, so setTracer changes the output of every agent instance.
     */
    private static volatile Tracer tracer = new Tracer() {

        @Override
        public void line(String line) {
            System.out.println("BillyAgent " + line);
        }
    };

    public static void setTracer(Tracer t) {
        tracer = t;
    }

    static void trace(String line) {
        try {
            // A failing tracer is ignored so tracing can never break the caller.
            tracer.line(line);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Doubles firstMs once per failure, stops doubling once the cap is reached, which avoids
     * overflow for large counts, then clamps. Example with 5000: 0 failures gives 5000, 3 gives
     * 40000, 6 gives 320000, clamped to 300000.
     */
    public static long backoff(long firstMs, int failures) {
        long wait = firstMs;
        for (int i = 0; i < failures && wait < MAX_RETRY_MS; i++) {
            wait *= 2;
        }
        return Math.min(wait, MAX_RETRY_MS);
    }

    private final String agentName;

    private final String agentType;

    private final String version;

    private final String hostname;

    private final String mappedName;

    private final Store store;

    private final AgentPlatform platform;

    private final CommandQueue.Connector connector;

    private final AgentLog log;

    private final CommandReceiver receiver;

    private final Object wake = new Object();

    private volatile AgentIdListener listener;

    /**
     * Returns -1 for null, blank or non-numeric text; catching Exception also covers the
     * NullPointerException from a null argument.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public void onAgentId(AgentIdListener l) {
        listener = l;
    }

    public MobileAgent(String agentName, String agentType, String version, String hostname, String mappedName, Store store, AgentPlatform platform, CommandQueue.Connector connector) {
        this.agentName = agentName;
        this.agentType = agentType;
        this.version = version == null ? "" : version;
        this.hostname = (hostname == null || hostname.trim().isEmpty()) ? "localhost" : hostname.trim();
        this.mappedName = mappedName;
        this.store = store;
        this.platform = platform;
        this.connector = connector;
        // The ids are read live on each call, so the log and the receiver always see the current
        // business and agent id, or -1 while none is known.
        AgentLog.Ids ids = new AgentLog.Ids() {
            @Override
            public long oid() {
                return oid;
            }
            @Override
            public long aid() {
                return agentId();
            }
        };
        this.log = new AgentLog(new AgentLog.Sender() {
            @Override
            public void send(long orgId, long agentId, String facility, String mnemonic, Map<String, String> fields, long epochMillis) throws Exception {
                platform.notify(orgId, agentId, facility, mnemonic, fields, epochMillis);
            }
        }, agentName, ids);
        this.receiver = new CommandReceiver(ids, log);
        log.persistIn(store);
        // Registers the handler for the "stop" command; a missing reason becomes an empty string.
        receiver.register(new CommandHandler() {
            @Override
            public String commandName() {
                return STOP_COMMAND;
            }
            @Override
            public String apply(Map<String, String> params) {
                String reason = params.get("reason");
                stopForGood(reason == null ? "" : reason);
                return "this " + MobileAgent.this.agentName + " stops and stays stopped";
            }
        });
    }

    /**
     * Read afresh on each wait, so a new value applies from the next retry or heartbeat.
     */
    private volatile long firstRetryMs = FIRST_RETRY_MS;
    private volatile long heartbeatMs = HEARTBEAT_MS;

    public void setFirstRetryMs(long ms) {
        firstRetryMs = ms;
    }

    public void setHeartbeatMs(long ms) {
        heartbeatMs = ms;
    }

    /**
     * -1 until the first valid signedIn; kept after sign-out.
     */
    private volatile long oid = -1;

    private volatile boolean running;

    // Generation counter; loops started for an older run end on their own.
    private volatile int run;

    /**
     * Set by the heartbeat loop when the platform refuses a heartbeat; the queue loop clears it
     * just before each connect.
     */
    private volatile boolean recheck;

    private volatile Closeable queue;

    /**
     * Mark of the current connection; lostLink holds the mark of the last connection reported
     * lost, and comparing the two tells stale reports apart.
     */
    private volatile Object link;

    private volatile Object lostLink;

    private volatile String state = "not started";

    private volatile long heartbeats;

    public AgentLog log() {
        return log;
    }

    public CommandReceiver receiver() {
        return receiver;
    }

    public String state() {
        return state;
    }

    public long heartbeats() {
        return heartbeats;
    }

    public long businessId() {
        return oid;
    }

    public long agentId() {
        // The stored agent id counts only if it was registered for the current business. Example:
        // stored org id 5 while signed in to 7 gives -1, so ensureAgentId registers anew.
        return oid > 0 && parse(store.get(AGENT_ORG_ID, "")) == oid ? parse(store.get(AGENT_ID, "")) : -1;
    }

    public synchronized void signedIn(long businessId) {
        // Ignores non-positive ids and a repeated sign-in to the business already running.
        if (businessId <= 0 || (running && oid == businessId)) {
            return;
        }
        // A stopped agent does not start; the listener is told the saved reason again.
        if (isStopped()) {
            state = "stopped by the platform";
            trace(agentName + " was stopped by the platform; it starts again only after a fresh sign-in");
            tellStopped(stoppedReason());
            return;
        }
        if (running) {
            halt();
        }
        if (oid != businessId) {
            log.clear();
        }
        oid = businessId;
        running = true;
        // Both loops capture this run number and end once halt moves run past it.
        final int mine = ++run;
        log.start();
        log.info("agent_started", agentName + " started");
        trace(agentName + " starting for business " + businessId);
        start(() -> queueLoop(mine), "billy-agent-queue");
        start(() -> heartbeatLoop(mine), "billy-agent-heartbeat");
    }

    public synchronized void signedOut() {
        if (!running) {
            return;
        }
        halt();
        log.info("agent_stopped", agentName + " stopped");
        trace(agentName + " stopped");
        // Flushes off the caller's thread; the log is stopped only if no sign-in restarted the
        // agent meanwhile.
        start(() -> {
            log.flush();
            synchronized (MobileAgent.this) {
                if (!running) {
                    log.stop();
                }
            }
        }, "billy-agent-log-flush");
    }

    /**
     * Clearing running and bumping run ends both loops; notifyAll wakes any wait on wake so they
     * exit at once instead of after a timeout.
     */
    private void halt() {
        running = false;
        run++;
        closeQueue();
        state = "stopped";
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private boolean live(int mine) {
        return running && run == mine;
    }

    private void closeQueue() {
        // Clears queue and link before closing, so a loss report from this connection no longer
        // matches link.
        Closeable connection = queue;
        queue = null;
        link = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reuses the stored id while the platform still knows it, otherwise registers again; saving
     * the org id with the new id is what makes agentId() return it. Exceptions reach queueLoop,
     * which backs off and retries.
     */
    private long ensureAgentId() throws Exception {
        long aid = agentId();
        if (aid > 0) {
            if (platform.isRegistered(aid)) {
                return aid;
            }
            trace("The platform no longer has agent " + aid + "; registering again");
            store.set(AGENT_ID, "");
        }
        AgentPlatform.Registration registration = new AgentPlatform.Registration();
        registration.oid = oid;
        registration.name = agentName;
        registration.hostname = hostname;
        registration.mappedName = mappedName;
        registration.type = agentType;
        registration.version = version;
        aid = platform.register(registration);
        store.set(AGENT_ORG_ID, String.valueOf(registration.oid));
        store.set(AGENT_ID, String.valueOf(aid));
        trace("Registered as agent " + aid + " of business " + registration.oid);
        log.info("agent_registered", agentName + " connected as an agent on " + hostname);
        return aid;
    }

    private void queueLoop(int mine) {
        int failures = 0;
        boolean connectedBefore = false;
        // reported keeps the waiting warning to one per outage; told stops repeat listener calls
        // for the same id.
        boolean reported = false;
        long told = -1;
        while (live(mine)) {
            try {
                long aid = ensureAgentId();
                if (!live(mine)) {
                    return;
                }
                AgentIdListener agentListener = listener;
                if (agentListener != null && aid != told) {
                    told = aid;
                    agentListener.agentId(aid);
                }
                final String queueName = CommandQueue.name(aid);
                // Identifies this connection so a late loss report from an older one is ignored.
                final Object mark = new Object();
                // Reset before connecting so a refusal seen on an earlier connection does not end
                // this one at once.
                recheck = false;
                final Closeable connection = connector.connect(queueName, receiver, new Runnable() {
                    @Override
                    public void run() {
                        lostLink = mark;
                        synchronized (wake) {
                            wake.notifyAll();
                        }
                    }
                });
                // Checked under the agent lock, which signedIn, signedOut and the stop thread hold
                // while halting; if the run ended meanwhile, closeQueue never saw this connection,
                // so it is closed here.
                synchronized (this) {
                    if (!live(mine)) {
                        try {
                            connection.close();
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    queue = connection;
                    link = mark;
                }
                state = "listening on " + queueName;
                trace("Command queue " + queueName + " connected" + (connectedBefore ? " again" : ""));
                log.info("command_queue_ready", "Command queue connected" + (connectedBefore ? " again" : ""));
                connectedBefore = true;
                reported = false;
                failures = 0;
                // Wait until the connection is lost, the agent stops or a refused heartbeat asks for a recheck.
                synchronized (wake) {
                    while (live(mine) && lostLink != mark && !recheck) {
                        // Waits in five-second slices and rechecks all three conditions.
                        wake.wait(5_000);
                    }
                }
                boolean lost = lostLink == mark;
                synchronized (this) {
                    // Closes only if this connection is still the current one; a halt may already
                    // have closed it.
                    if (link == mark) {
                        closeQueue();
                    }
                }
                if (!live(mine)) {
                    return;
                }
                if (!lost) {
                    trace("Heartbeat refused; checking the registration");
                    // A refused heartbeat skips the pause and goes straight back to ensureAgentId.
                    continue;
                }
                state = "reconnecting the command queue";
                trace("Command queue connection lost; reconnecting");
                log.warn("connection_lost", "Command queue connection lost; reconnecting by itself");
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                state = "waiting to connect the command queue";
                trace("Command queue not connected yet (" + e.getClass().getSimpleName() + "); trying again");
                if (!reported) {
                    log.warn("command_queue_waiting", "Command queue could not be connected yet; trying again");
                    reported = true;
                }
            }
            // Uses failures, then increments it: after a lost connection failures is 0, so the
            // first retry waits firstRetryMs, then 10000, 20000 and so on with the defaults.
            if (!pause(backoff(firstRetryMs, failures++), mine)) {
                return;
            }
        }
    }

    private void heartbeatLoop(int mine) {
        int failures = 0;
        while (live(mine)) {
            long delay = heartbeatMs;
            try {
                long aid = agentId();
                // No heartbeat is sent until an agent id is known; the normal delay still applies.
                if (aid > 0) {
                    platform.heartbeat(aid);
                    heartbeats++;
                    failures = 0;
                    trace("Heartbeat sent for agent " + aid);
                }
            } catch (AgentPlatform.Refused e) {
                failures = 0;
                trace("Heartbeat refused (" + e.status + ")");
                // A refusal wakes the queue loop to check the registration; the next heartbeat
                // keeps the normal interval.
                recheck = true;
                synchronized (wake) {
                    wake.notifyAll();
                }
            } catch (Exception e) {
                // Failure counts from one, so with the default 60000 the waits run 120000, 240000,
                // then 300000 at the cap.
                delay = backoff(heartbeatMs, ++failures);
                trace("Heartbeat not sent (" + e.getClass().getSimpleName() + "); next try in " + (delay / 1_000) + " s");
            }
            if (!pause(delay, mine)) {
                return;
            }
        }
    }

    /**
     * Returns true after the full wait and false once the run ends or the thread is interrupted;
     * the loop recomputes the time left, so notifyAll wake-ups for other reasons do not shorten
     * the pause.
     */
    private boolean pause(long ms, int mine) {
        long until = System.currentTimeMillis() + ms;
        synchronized (wake) {
            while (live(mine)) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return true;
                }
                try {
                    wake.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
