/*
 * Response that each LicenseManager action reports as offline.
 */
package license;

import backend.ApiResponse;

public final class Offline extends ApiResponse {

    public static final Offline INSTANCE = new Offline();

    public Offline() {
    }
}
