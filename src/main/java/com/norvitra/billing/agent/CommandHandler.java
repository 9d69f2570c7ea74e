package com.norvitra.billing.agent;

import java.util.Map;

/** A command that the platform can send to the agent by name. */
public interface CommandHandler {

    String commandName();

    /** Carries out the command; returns the reply text. */
    String apply(Map<String, String> params);
}
