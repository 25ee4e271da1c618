/* Stand-in for Capacitor's PluginCall: the call's data, and resolve/reject handed to whoever
 * made the call. */
package com.getcapacitor;

public class PluginCall {
    /** Receives the outcome of a call. */
    public interface Listener {
        void resolved(JSObject data);

        void rejected(String message, Exception error);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject result) {
        listener.resolved(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception error) {
        listener.rejected(message, error);
    }
}
