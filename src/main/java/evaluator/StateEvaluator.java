/*
 * A pure function: evaluate reads only its arguments and returns a new Evaluation holding the
 * state, the time used and the clock record for the caller to save.
 */
package evaluator;

import license.ClockState;
import license.Evaluation;
import license.LicensePayload;
import license.LicenseState;

/**
 * Derives the license state and the trusted time from the verified payload, the stored flag and
 * the clock record, and returns the clock record to store.
 */
public final class StateEvaluator {
    /**
     * How far the clock may go back before it counts as rolled back.
     */
    public static final long TOLERANCE_MS = 10 * 60 * 1000L;

    private StateEvaluator() {
    }

    /**
     * Within the boot the anchor was taken in, trusted time runs from the anchor on elapsedRealtime;
     * otherwise it is the wall clock corrected by the stored offset. A trusted time behind the
     * highest one seen, or a wall clock behind the anchored time, marks the clock as rolled back,
     * which lasts until a new license is stored. The time used is never below the highest seen.
     */
    public static Evaluation evaluate(LicensePayload payload, LicenseState flag, ClockState clock, long now,
            long elapsedRealtime, int bootCount) {
        long wall = now + clock.offset;
        // An anchorElapsed below 0, or a bootCount of -1, means there is no usable anchor. An
        // elapsedRealtime below the anchor means the boot count matched but the uptime restarted.
        boolean sameBoot = clock.anchorElapsed >= 0 && bootCount != -1 && bootCount == clock.bootCount
                && elapsedRealtime >= clock.anchorElapsed;
        long trusted = sameBoot ? clock.anchorTrusted + (elapsedRealtime - clock.anchorElapsed) : wall;
        // Example: with maxSeen 2,000,000, a trusted time of 1,300,000 is more than TOLERANCE_MS
        // (600,000) behind, so the clock counts as rolled back. A trusted time of 1,500,000 is
        // within the tolerance and passes.
        boolean rolledBack = clock.rolledBack || trusted < clock.maxSeen - TOLERANCE_MS
                || (sameBoot && wall < trusted - TOLERANCE_MS);
        long effectiveNow = Math.max(trusted, clock.maxSeen);
        // effectiveNow goes in the first slot, and the anchor, boot count and offset are carried
        // over unchanged. Once rolledBack is true, nothing here clears it.
        ClockState next = new ClockState(effectiveNow, clock.anchorTrusted, clock.anchorElapsed, clock.bootCount,
                clock.offset, rolledBack);
        LicenseState state;
        if (flag != null) {
            // A stored flag (revoked, moved, unlinked, trial ended) stands until a new license clears it.
            state = flag;
        } else if (payload == null) {
            state = LicenseState.NONE;
        } else if (rolledBack) {
            state = LicenseState.CLOCK;
        } else if (effectiveNow >= payload.expiresAt) {
            state = payload.trial ? LicenseState.TRIAL_ENDED : LicenseState.EXPIRED;
        } else if (payload.trial) {
            state = LicenseState.TRIAL;
        } else if (effectiveNow >= payload.warnAt) {
            state = LicenseState.WARN;
        } else {
            state = LicenseState.ACTIVE;
        }
        return new Evaluation(state, effectiveNow, next);
    }
}
