/* Stand-in for OneSignal 3.x: the payload of a delivered notification. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
