package backend;

/**
 * A server answer: license.Signed, license.Invalid or license.Offline.
 */
public abstract class ApiResponse {
}
