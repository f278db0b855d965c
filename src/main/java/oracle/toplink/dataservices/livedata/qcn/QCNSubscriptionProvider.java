/*
 * Creates QCN subscriptions from a property map. It returns null unless the subscription type is
 * "qcn" and a query name is present. The named query must exist on the JPA session and be an
 * object-level read query. It then builds the subscription and a change notification listener, and
 * creates the context's shared database change registration on first use. Finally it registers the
 * query on that registration and attaches the listener to the subscription.
 */
package oracle.toplink.dataservices.livedata.qcn;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.Subscription;
import oracle.toplink.dataservices.livedata.SubscriptionProvider;
import oracle.toplink.dataservices.qcn.DataServiceChangeNotificationListener;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.rs.exceptions.JPARSException;
import org.eclipse.persistence.jpa.rs.logging.LoggingLocalization;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

public class QCNSubscriptionProvider implements SubscriptionProvider {
    public static final String QUERY_PARAMETERS = "eclipselink.live-query.parameters";
    public static final String QUERY_NAME = "eclipselink.live-query.name";
    public static final String QCN = "qcn";
    
    public Subscription createSubscription(DataServicePersistenceContext context, Map<String, Object> properties) {
        DataServiceLogger.fine("qcn_subscription_provider_create", new Object[]{context, properties});
        Object subscriptionType = properties.get("eclipselink.live-query.subscription-type");
        QCNSubscription subscription = null;
        // Calling equals on the constant means a missing subscription type returns null instead of
        // throwing.
        if(!QCNSubscriptionProvider.QCN.equals(subscriptionType)){
            return null;
        }
        String queryName = (String)properties.get(QCNSubscriptionProvider.QUERY_NAME);
        if(queryName == null){
            return null;
        }
        // The parameters map may be null when the property is absent, and it is passed on
        // unchanged.
        Map<String, String> parameters = (Map<String, String>)properties.get(QCNSubscriptionProvider.QUERY_PARAMETERS);
        DatabaseSession session = context.getJpaSession();
        DatabaseQuery query = session.getQuery(queryName);
        if (query == null){
            // An unknown query name fails with JPARSException, while a query of the wrong type
            // below fails with a plain RuntimeException.
            throw new JPARSException(LoggingLocalization.buildMessage("nonexistant_query_for_qcn", new Object[]{queryName}));
        }
        if (!query.isObjectLevelReadQuery()){
            throw new RuntimeException(LoggingLocalization.buildMessage("wrong_query_type_for_qcn", new Object[]{queryName}));
        }
        
        subscription = new QCNSubscription(context, (ObjectLevelReadQuery)query, parameters);
        DataServiceChangeNotificationListener databaseEventListener = new DataServiceChangeNotificationListener((ObjectLevelReadQuery)query);
        databaseEventListener.initialize((AbstractSession)session);
        // One registration is created per context and reused by every later QCN subscription on
        // it.
        if(context.getDatabaseChangeRegistration() == null){
            context.setDatabaseChangeRegistration(DataServiceChangeNotificationListener.createDatabaseChangeRegistration(session));
        }
        databaseEventListener.registerQuery(session, queryName, parameters, context.getDatabaseChangeRegistration(), subscription);
        // The listener is attached only after registration succeeds, and unsubscribe depends on it
        // being set.
        subscription.setDatabaseEventListener(databaseEventListener);
        return subscription;
    }

}
