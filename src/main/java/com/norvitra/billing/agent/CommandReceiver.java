package com.norvitra.billing.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Runs the commands that arrive on the agent's queue. */
public final class CommandReceiver {

    private final AgentLog.Ids ids;

    private final AgentLog log;

    private final Map<String, CommandHandler> handlers = new ConcurrentHashMap<>();

    public CommandReceiver(AgentLog.Ids ids, AgentLog log) {
        this.ids = ids;
        this.log = log;
    }

    public void register(CommandHandler handler) {
        handlers.put(handler.commandName(), handler);
    }

    /**
     * Runs the command's handler and returns its reply; null for a command addressed to another
     * business or agent, which is ignored.
     */
    public String receive(String name, Map<String, String> params, long oid, long aid) {
        if (oid != ids.oid() || aid != ids.aid()) {
            MobileAgent.trace("Ignored command " + name + " for agent " + aid + " of business " + oid);
            return null;
        }
        CommandHandler h = handlers.get(name);
        if (h == null) {
            log.warn("command_unknown", "Unknown command " + name);
            return "error: unknown command " + name;
        }
        log.info("command_received", "Command " + name + " received");
        try {
            return h.apply(params);
        } catch (RuntimeException e) {
            log.warn("command_failed", "Command " + name + " failed: " + e);
            return "error: " + e.getMessage();
        }
    }
}
