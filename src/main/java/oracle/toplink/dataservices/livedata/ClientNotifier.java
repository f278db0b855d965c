/*
 * sendNotification is called synchronously from notifyClients, once per change, on the same thread
 * that reported that change.
 */
package oracle.toplink.dataservices.livedata;

import oracle.toplink.dataservices.livedata.notification.Notification;

/**
 * Implemented by the library's caller to hear of the changes a subscription reports.
 */
public interface ClientNotifier {
    void sendNotification(Notification notification);
}
