/*
 * Reports in-cache changes to the instances of a query's reference class. The constructor
 * registers a CacheSubscriptionListener on that class's descriptor event manager.
 * processUpdateOrInsert and processDelete test each changed object against the query's selection
 * criteria and report it through the QuerySubscription new, updated and removed methods.
 * unsubscribe removes that same listener instance, so the listener field must not be replaced
 * between construction and unsubscribe.
 */
package oracle.toplink.dataservices.livedata.cache;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.QuerySubscription;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.InMemoryQueryIndirectionPolicy;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

public class CacheSubscription extends QuerySubscription {
    protected CacheSubscriptionListener listener;
            
    public CacheSubscription(DataServicePersistenceContext context, ObjectLevelReadQuery query, Map<String,String> parameters) {
        super(context, query, parameters);
        DatabaseSession session = context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptor(query.getReferenceClass());
        // Kept in a field because unsubscribe has to remove this exact instance from the
        // descriptor.
        listener = new CacheSubscriptionListener(this);
        descriptor.getEventManager().addListener(listener);
    }

    /**
     * With criteria salary > 100, new 150 and old 90 gives new conforming, old not: neither of the
     * first two branches applies, so an update is reported. New 80 and old 150 reports a removal,
     * and new 80 and old 80 reports nothing. A null oldObject with a conforming new object is
     * reported as new.
     */
    void processUpdateOrInsert(Object object, Object oldObject){
        DataServiceLogger.finest("cache_subscription_processing_insert_update", new Object[]{object, oldObject});
        boolean doesNewObjectConform = false;
        boolean doesOldObjectConform = false;
        AbstractSession session = (AbstractSession)context.getJpaSession();
        if(query.getSelectionCriteria() != null){
            // Failures during in-memory evaluation, such as untriggered indirection, count as not
            // conforming instead of throwing.
            doesNewObjectConform = query.getSelectionCriteria().doesConform(object, session, getTranslationRow(), InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            if(oldObject != null){
                doesOldObjectConform = query.getSelectionCriteria().doesConform(oldObject, session, getTranslationRow(), InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            }
        } else {
            // Without criteria every new object conforms, and the old one conforms exactly when it
            // exists. A null oldObject therefore goes to newObject, and any other goes to
            // updatedObject.
            doesNewObjectConform = true;
            doesOldObjectConform = (oldObject != null);
        }
        if (doesNewObjectConform && (oldObject == null)){
            super.newObject(object);
        } else if(!doesNewObjectConform && doesOldObjectConform){
            // The key comes from the old object because it is the version that matched the query.
            super.removedObject(session.getDescriptor(query.getReferenceClass()).getAlias(), extractPrimaryKeyFromObject(oldObject));
        } else if(doesNewObjectConform){
            super.updatedObject(object);
        }
    }

    void processDelete(Object object){
        DataServiceLogger.finest("cache_subscription_processing_delete", new Object[]{object});
        // With criteria, only deletes of conforming objects are reported. Without criteria, every
        // delete is reported. Either way the entity is named by its descriptor alias.
        if(query.getSelectionCriteria() != null){
            AbstractSession session = (AbstractSession)context.getJpaSession();
            if(query.getSelectionCriteria().doesConform(object, session, getTranslationRow(), InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED)){
                super.removedObject(session.getDescriptor(query.getReferenceClass()).getAlias(), extractPrimaryKeyFromObject(object));
            }
        }  else {
            super.removedObject(context.getJpaSession().getDescriptor(query.getReferenceClass()).getAlias(), extractPrimaryKeyFromObject(object));
        }
    }
    
    public void unsubscribe(){
        DatabaseSession session = context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptor(query.getReferenceClass());
        // The descriptor is looked up again from the session, and the listener added by the
        // constructor is removed from it.
        descriptor.getEventManager().removeListener(listener);
    }
}
