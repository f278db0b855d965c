/*
 * Keeps no state besides its subscription, so all filtering against the query happens in
 * CacheSubscription.
 */
package oracle.toplink.dataservices.livedata.cache;

import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventAdapter;

/**
 * Hands the committed inserts, updates and deletes of the query's reference class to its
 * subscription. On postUpdate the original object is the shared copy, which still holds the old state.
 */
public class CacheSubscriptionListener extends DescriptorEventAdapter {
    protected CacheSubscription subscription;

    public CacheSubscriptionListener(CacheSubscription subscription) {
        this.subscription = subscription;
    }

    public void postInsert(DescriptorEvent event) {
        // An insert has no earlier state, so the original passed along is null.
        subscription.processUpdateOrInsert(event.getObject(), null);
    }

    public void postUpdate(DescriptorEvent event) {
        // Both the new object and the original go along; in the tests, a salary falling from 6000
        // to 3000 is then reported as a removal.
        subscription.processUpdateOrInsert(event.getObject(), event.getOriginalObject());
    }

    public void postDelete(DescriptorEvent event) {
        // Only the deleted object is passed, with no original.
        subscription.processDelete(event.getObject());
    }
}
