/*
 * Pairs a callback with the contract whose parseResult produces its input. The registry keeps one
 * per started key, and dispatchResult reads both fields.
 */
package app.result;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * A registered callback with the contract that parses its results.
 */
public final class CallbackAndContract {
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public CallbackAndContract(ActivityResultContract contract, ActivityResultCallback callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
