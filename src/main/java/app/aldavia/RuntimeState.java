package app.aldavia;

import java.util.Locale;

/**
 * The bridge runtime's lifecycle state. value is the lower-case name that status reports as
 * "state".
 */
public enum RuntimeState {
    READY,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    FAILED,
    UNAVAILABLE;

    public final String value = name().toLowerCase(Locale.ROOT);
}
