/*
 * Failed server response carrying a reason text. Each LicenseManager action treats it alike,
 * reporting the generic server error without looking at the reason.
 */
package license;

import backend.ApiResponse;

import runtime.NullChecks;

import text.StringConcat;

public final class Invalid extends ApiResponse {

    public final String reason;

    public Invalid(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof Invalid) && NullChecks.areEqual(this.reason, ((Invalid) obj).reason));
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return StringConcat.concat("Invalid(reason=", this.reason, ")");
    }
}
