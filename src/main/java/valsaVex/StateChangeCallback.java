package valsaVex;

/**
 * Called by the native library when a P2P session changes state (ValsaVex.SessionState*).
 */
public interface StateChangeCallback {
    void stateChange(long state, CallbackContext ctx);
}
