/*
 * Result of one license evaluation: the derived state, the time used as now, and the clock
 * snapshot to persist. LicenseManager.loadEvaluation produces it, directly as TAMPERED with the
 * raw wall time when the integrity check fails and otherwise from StateEvaluator, and renew
 * branches on its state.
 */
package license;

import runtime.NullChecks;

public final class Evaluation {

    public final LicenseState state;

    public final long effectiveNow;

    public final ClockState clock;

    public Evaluation(LicenseState state, long effectiveNow, ClockState clock) {
        // state must be non-null; clock is not checked here.
        NullChecks.checkParamNotNull("state", state);
        this.state = state;
        this.effectiveNow = effectiveNow;
        this.clock = clock;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Evaluation)) {
            return false;
        }
        Evaluation evaluation = (Evaluation) obj;
        return this.state == evaluation.state && this.effectiveNow == evaluation.effectiveNow && NullChecks.areEqual(this.clock, evaluation.clock);
    }

    @Override
    public final int hashCode() {
        int stateHash = this.state.hashCode() * 31;
        int effectiveNowHash = (Long.hashCode(this.effectiveNow) + stateHash) * 31;
        return this.clock.hashCode() + effectiveNowHash;
    }

    @Override
    public final String toString() {
        return "Evaluation(state=" + this.state + ", effectiveNow=" + this.effectiveNow + ", clock=" + this.clock + ")";
    }
}
