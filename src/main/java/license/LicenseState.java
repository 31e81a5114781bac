/*
 * Possible license states, each with the label stored as the flag preference and returned by
 * renew, and a terminal marker. loadEvaluation maps a stored label back by exact match.
 */
package license;

public enum LicenseState {
    NONE("none", true),
    ACTIVE("active", false),
    WARN("warn", false),
    EXPIRED("expired", true),
    CLOCK("clock", true),
    MOVED("moved", true),
    REVOKED("revoked", true),
    UNLINKED("unlinked", true),
    TAMPERED("tampered", true),
    TRIAL("trial", false),
    TRIAL_ENDED("trial_ended", true),
    DISABLED("disabled", false);

    public final String label;
    public final boolean terminal;

    LicenseState(String label, boolean terminal) {
        this.label = label;
        this.terminal = terminal;
    }
}
