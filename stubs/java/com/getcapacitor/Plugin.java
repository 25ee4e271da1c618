/* Stand-in for Capacitor's Plugin base class: only the members OmrPlugin uses. The host sets the
 * Android context before the first call. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Called by the host when the app ends. */
    public void handleOnDestroy() {
    }
}
