/* Stand-in for Capacitor's JSArray: a JSONArray passed to and from JavaScript. */
package com.getcapacitor;

import java.util.List;
import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(List<?> values) {
        super(values);
    }
}
