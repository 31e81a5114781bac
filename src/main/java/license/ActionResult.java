/*
 * Immutable outcome of a license action returned by LicenseManager: a success flag, an error code
 * on failure and, for activation, transfer counts. Callers mostly use the five-argument
 * constructor, whose mask picks which optional fields are dropped to null. equals, hashCode and
 * toString cover all four fields.
 */
package license;

import runtime.NullChecks;

public final class ActionResult {

    public final boolean ok;

    public final String error;

    /**
     * Filled only by activation, from the server's transfersUsed value, on success and on the
     * transfer_limit error.
     */
    public final Integer transfersUsed;

    public final Integer maxTransfers;

    public ActionResult(boolean ok, String error, Integer transfersUsed, Integer maxTransfers) {
        this.ok = ok;
        this.error = error;
        this.transfersUsed = transfersUsed;
        this.maxTransfers = maxTransfers;
    }

    // Bits 2, 4 and 8 of the mask replace error, transfersUsed and maxTransfers with null.
    public ActionResult(boolean ok, String error, Integer transfersUsed, Integer maxTransfers, int defaultsMask) {
        // Example: mask 12 is 4 plus 8, so both counts become null and only the error survives;
        // mask 14 also nulls the error, and mask 2 nulls just the error.
        this(ok, (defaultsMask & 2) != 0 ? null : error, (defaultsMask & 4) != 0 ? null : transfersUsed, (defaultsMask & 8) != 0 ? null : maxTransfers);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionResult)) {
            return false;
        }
        ActionResult actionResult = (ActionResult) obj;
        return this.ok == actionResult.ok && NullChecks.areEqual(this.error, actionResult.error) && NullChecks.areEqual(this.transfersUsed, actionResult.transfersUsed) && NullChecks.areEqual(this.maxTransfers, actionResult.maxTransfers);
    }

    @Override
    public final int hashCode() {
        int okHash = Boolean.hashCode(this.ok) * 31;
        int errorHash = (okHash + (error == null ? 0 : error.hashCode())) * 31;
        int transfersHash = (errorHash + (transfersUsed == null ? 0 : transfersUsed.hashCode())) * 31;
        return transfersHash + (maxTransfers != null ? maxTransfers.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ActionResult(ok=");
        sb.append(ok);
        sb.append(", error=");
        sb.append(error);
        sb.append(", transfersUsed=");
        sb.append(transfersUsed);
        sb.append(", maxTransfers=");
        sb.append(maxTransfers);
        sb.append(")");
        return sb.toString();
    }
}
