/* Stand-in for OneSignal 3.x: a delivered notification. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
