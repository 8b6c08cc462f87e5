package com.renreria.cloud.authentication;

/**
 * Completion carries no result; failures arrive through the inherited onError.
 */
public interface UserOperationListener extends UserOperationErrorListener {
        /**
         * Called when the operation was completed.
         */
        void onOperationCompleted();
}
