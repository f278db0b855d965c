/*
 * Chooses the kind of each subscription by asking the providers in turn, and falls back to a cache
 * subscription built from the query name and parameters in the properties. Every subscription made
 * is kept until cleanUpSubscriptions unsubscribes them all and empties the list. Both methods
 * synchronize on the factory, so creation and cleanup never interleave.
 */
package oracle.toplink.dataservices.livedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.cache.CacheSubscription;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscriptionProvider;

import org.eclipse.persistence.queries.ObjectLevelReadQuery;

/**
 * Makes the live queries of one persistence context and remembers them, so that they can all be
 * unsubscribed when the context stops.
 */
public class SubscriptionFactory {
    protected DataServicePersistenceContext context;
    protected List<SubscriptionProvider> providers = new ArrayList<SubscriptionProvider>();
    protected List<Subscription> subscriptions = new ArrayList<Subscription>();

    public SubscriptionFactory(DataServicePersistenceContext context){
        this.context = context;
        // The QCN provider is the only one registered, so it always answers first and yields null
        // unless the properties ask for QCN.
        providers.add(new QCNSubscriptionProvider());
    }

    /**
     * The first provider that answers makes the subscription; when none does, it is a cache
     * subscription on the named query.
     */
    public synchronized Subscription createSubscription(Map<String, Object> properties){
        Subscription subscription = null;
        for (SubscriptionProvider provider : providers){
            subscription = provider.createSubscription(context, properties);
            if (subscription != null){
                break;
            }
        }
        if (subscription == null){
            String queryName = (String)properties.get(QCNSubscriptionProvider.QUERY_NAME);
            // The properties are read with the QCN provider's key constants, so both kinds of
            // subscription take the same property names.
            ObjectLevelReadQuery query = (ObjectLevelReadQuery)context.getJpaSession().getQuery(queryName);
            subscription = new CacheSubscription(context, query, (Map<String, String>)properties.get(QCNSubscriptionProvider.QUERY_PARAMETERS));
        }
        // Each subscription is kept whether or not the caller unsubscribes it, so cleanup always
        // reaches it.
        subscriptions.add(subscription);
        return subscription;
    }

    public synchronized void cleanUpSubscriptions(){
        for (Subscription subscription : subscriptions){
            subscription.unsubscribe();
        }
        // Clearing the list after unsubscribing means a second cleanup does not unsubscribe the
        // same subscriptions again.
        subscriptions.clear();
    }
}
