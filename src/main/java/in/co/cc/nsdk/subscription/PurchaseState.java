package in.co.cc.nsdk.subscription;

/**
 * The server's payment_state, used as the ordinal: 0 pending, 1 received, 2 free trial, 3 pending
 * deferred upgrade/downgrade.
 */
public enum PurchaseState {
    /**
     * Declaration order is the payment_state mapping, so reordering changes every decoded state.
     */
    PAYMENT_PENDING,
    PAYMENT_RECEIVED,
    FREE_TRIAL,
    PENDING_DEFERRED_UPGRADE_DOWNGRADE
}
