/*
 * Holds one rung of the punishment ladder as a type, a duration and a command list. Settings
 * builds steps either directly, for command lists, or through parse for text lines, which accepts
 * several keywords for each type. The two describe methods turn a step back into text, either in
 * config form or through the given Messages.
 */
package io.github.zalmevia.darikchatmanager.config;

import io.github.zalmevia.darikchatmanager.util.Durations;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One rung of the punishment ladder: {@code warn}, {@code mute 30m},
 * {@code mute} (forever), {@code kick} or a list of commands.
 */
public final class Step {

    public enum Type { WARN, MUTE, KICK, COMMANDS }

    public final Type type;
    /** How long a mute lasts; {@link Long#MAX_VALUE} for a mute forever. */
    public final long duration;
    /** The commands of a commands step; empty otherwise. */
    public final List<String> commands;

    /**
     * A null command list is stored as an empty list, and a given list is kept as passed.
     */
    public Step(Type type, long duration, List<String> commands) {
        this.type = type;
        this.duration = duration;
        this.commands = commands == null ? Collections.emptyList() : commands;
    }

    /** Reads a single line such as {@code mute 30m}; {@code null} when invalid. */
    public static Step parse(String line) {
        // The line is lower-cased and split on whitespace, and only the first two words matter:
        // "mute 30m extra" gives a 30-minute mute. An empty line gives a first word of "" and so
        // returns null.
        String[] parts = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
        switch (parts[0]) {
            case "warn", "aviso", "avisar":
                return new Step(Type.WARN, 0, null);
            case "kick", "expulsion", "expulsar":
                return new Step(Type.KICK, 0, null);
            case "mute", "silenciar":
                if (parts.length == 1) {
                    // Long.MAX_VALUE marks the mute as having no end.
                    return new Step(Type.MUTE, Long.MAX_VALUE, null); // forever
                }
                long duration = Durations.parse(parts[1]);
                // A second word that Durations.parse cannot read, or that reads as zero, makes the
                // whole line invalid rather than a mute forever.
                return duration <= 0 ? null : new Step(Type.MUTE, duration, null);
            default:
                return null;
        }
    }

    /** The step in its short config form. */
    public String describe() {
        return switch (this.type) {
            case WARN -> "warn";
            case KICK -> "kick";
            case COMMANDS -> "commands";
            case MUTE -> this.duration == Long.MAX_VALUE
                ? "mute" : "mute " + Durations.describe(this.duration).replace(" ", "");
        };
    }

    /** The step as the given messages word it. */
    public String describe(Messages messages) {
        return switch (this.type) {
            case WARN -> messages.raw("step.warn");
            case KICK -> messages.raw("step.kick");
            case COMMANDS -> messages.raw("step.commands");
            case MUTE -> this.duration == Long.MAX_VALUE
                ? messages.raw("step.mute_forever")
                : messages.raw("step.mute", "time", Durations.describe(this.duration).replace(" ", ""));
        };
    }
}
