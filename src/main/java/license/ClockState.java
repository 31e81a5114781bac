/*
 * Immutable snapshot of the six clock-tracking values that LicenseManager keeps in preferences.
 * readClockState builds one with defaults of 0, 0, -1, -1, 0 and false when nothing is stored.
 * loadEvaluation passes it to StateEvaluator and writes the returned snapshot back through
 * putClockState, and storeLicense resets all six values from a freshly verified license.
 */
package license;

public final class ClockState {

    /**
     * storeLicense sets this to the license's server time.
     */
    public final long maxSeen;

    public final long anchorTrusted;

    /**
     * Holds SystemClock.elapsedRealtime at the moment the anchor was taken, and -1 until one has
     * been stored.
     */
    public final long anchorElapsed;

    /**
     * Settings.Global boot_count when the anchor was taken, or -1 if the setting could not be
     * read.
     */
    public final int bootCount;

    /**
     * Server time minus device wall time at anchoring; for example a server time of 1,000,000 with
     * a local clock reading 999,000 stores 1,000.
     */
    public final long offset;

    public final boolean rolledBack;

    public ClockState(long maxSeen, long anchorTrusted, long anchorElapsed, int bootCount, long offset, boolean rolledBack) {
        this.maxSeen = maxSeen;
        this.anchorTrusted = anchorTrusted;
        this.anchorElapsed = anchorElapsed;
        this.bootCount = bootCount;
        this.offset = offset;
        this.rolledBack = rolledBack;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClockState)) {
            return false;
        }
        ClockState clockState = (ClockState) obj;
        return this.maxSeen == clockState.maxSeen && this.anchorTrusted == clockState.anchorTrusted && this.anchorElapsed == clockState.anchorElapsed && this.bootCount == clockState.bootCount && this.offset == clockState.offset && this.rolledBack == clockState.rolledBack;
    }

    @Override
    public final int hashCode() {
        int maxSeenHash = Long.hashCode(this.maxSeen) * 31;
        int anchorTrustedHash = (Long.hashCode(this.anchorTrusted) + maxSeenHash) * 31;
        int anchorElapsedHash = (Long.hashCode(this.anchorElapsed) + anchorTrustedHash) * 31;
        int bootCountHash = (Integer.hashCode(this.bootCount) + anchorElapsedHash) * 31;
        int offsetHash = (Long.hashCode(this.offset) + bootCountHash) * 31;
        return Boolean.hashCode(this.rolledBack) + offsetHash;
    }

    @Override
    public final String toString() {
        long maxSeen = this.maxSeen;
        long anchorTrusted = this.anchorTrusted;
        long anchorElapsed = this.anchorElapsed;
        int bootCount = this.bootCount;
        long offset = this.offset;
        boolean rolledBack = this.rolledBack;
        StringBuilder sb = new StringBuilder("ClockState(maxSeen=");
        sb.append(maxSeen);
        sb.append(", anchorTrusted=");
        sb.append(anchorTrusted);
        sb.append(", anchorElapsed=");
        sb.append(anchorElapsed);
        sb.append(", bootCount=");
        sb.append(bootCount);
        sb.append(", offset=");
        sb.append(offset);
        sb.append(", rolledBack=");
        sb.append(rolledBack);
        sb.append(")");
        return sb.toString();
    }
}
