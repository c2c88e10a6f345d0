package valsaVex;

/**
 * A context handed to the native library with a state-change callback and handed back to it.
 */
public interface CallbackContext {
}
