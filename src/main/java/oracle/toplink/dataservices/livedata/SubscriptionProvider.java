/*
 * SubscriptionFactory asks its providers in order, uses the first non-null answer, and falls back
 * to a cache subscription.
 */
package oracle.toplink.dataservices.livedata;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;

/**
 * Makes a subscription of its own kind, or returns null when the properties ask for another kind.
 */
public interface SubscriptionProvider {
    Subscription createSubscription(DataServicePersistenceContext context, Map<String, Object> properties);
}
