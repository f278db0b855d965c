/*
 * SubscriptionFactory.cleanUpSubscriptions calls unsubscribe on each subscription it made.
 */
package oracle.toplink.dataservices.livedata;

/**
 * A live query; once unsubscribed it reports nothing more.
 */
public interface Subscription {
    void unsubscribe();
}
