/*
 * Pairs a license data string with its signature for LicenseVerifier.verify. loadEvaluation builds
 * one only when both are stored in preferences, and storeLicense builds one from the server's
 * license object before saving either string.
 */
package license;

import runtime.NullChecks;

public final class SignedEnvelope {

    public final String data;

    public final String sig;

    public SignedEnvelope(String data, String sig) {
        this.data = data;
        this.sig = sig;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignedEnvelope)) {
            return false;
        }
        SignedEnvelope signedEnvelope = (SignedEnvelope) obj;
        return NullChecks.areEqual(this.data, signedEnvelope.data) && NullChecks.areEqual(this.sig, signedEnvelope.sig);
    }

    @Override
    public final int hashCode() {
        return this.sig.hashCode() + (this.data.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "SignedEnvelope(data=" + this.data + ", sig=" + this.sig + ")";
    }
}
