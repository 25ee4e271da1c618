/* Stand-in for Capacitor's JSObject: a JSONObject passed to and from JavaScript. */
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
