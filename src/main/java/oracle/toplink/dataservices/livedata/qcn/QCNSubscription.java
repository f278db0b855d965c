/*
 * Turns database change notifications for a named query into subscription events. Each callback
 * receives an entity alias, a transaction id and a row id, and finds the cached entry for that row
 * through a ROWID cache index. New and updated rows are re-read from the database, while removals
 * use only the cached object. When ignoreOwnTransactions is true, which is the default, rows whose
 * cache entry carries the notifying transaction id are skipped. The provider sets
 * databaseEventListener after construction, and unsubscribe relies on it.
 */
package oracle.toplink.dataservices.livedata.qcn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.QuerySubscription;
import oracle.toplink.dataservices.qcn.DataServiceChangeNotificationListener;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.descriptors.CacheIndex;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.identitymaps.CacheId;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.InMemoryQueryIndirectionPolicy;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.queries.ReadObjectQuery;

public class QCNSubscription extends QuerySubscription {
    protected DataServiceChangeNotificationListener databaseEventListener = null;
    protected boolean ignoreOwnTransactions = true;
    
    public QCNSubscription(DataServicePersistenceContext context, ObjectLevelReadQuery query, Map<String,String> parameters) {
        super(context, query, parameters);
        // Gives this subscription an empty notifier list of its own.
        this.clientNotifiers = new ArrayList();
    }
    
    public DataServiceChangeNotificationListener getDatabaseEventListener() {
        return databaseEventListener;
    }

    public boolean isIgnoreOwnTransactions() {
        return ignoreOwnTransactions;
    }

    public void setDatabaseEventListener(DataServiceChangeNotificationListener databaseEventListener) {
        this.databaseEventListener = databaseEventListener;
    }

    public void setIgnoreOwnTransactions(boolean ignoreOwnTransactions) {
        this.ignoreOwnTransactions = ignoreOwnTransactions;
    }

    /**
     * Reports only when retrieveChangedObject returns an object. A skipped own-transaction row, or
     * no matching row, reports nothing.
     */
    public void newObject(String queryName, String entityName, String transactionId, String rowId){
        Object changedObject = retrieveChangedObject(entityName, transactionId, rowId);
        if (changedObject != null){
            newObject(changedObject);
        }
    }

    /**
     * Reports nothing when the row is not cached, or ignoreOwnTransactions is set and the cached
     * entry carries the notifying transaction id, since its key is then unknown.
     */
    public void removedObject(String queryName, String entityName, String transactionId, String rowId){
        AbstractSession session = (AbstractSession)context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptorForAlias(entityName);
        // A deleted row cannot be re-read, so the removal relies entirely on the cached entry and
        // its object.
        CacheKey key = getCacheKeyForObjectForRowId(rowId, descriptor, session);
        Object changedObject = null;
        if(key != null){
            // With ignoreOwnTransactions true and a key carrying "T1", a notification from "T1" is
            // skipped and one from "T2" is reported.
            if(!ignoreOwnTransactions || (key.getTransactionId() == null) || !key.getTransactionId().equals(transactionId)){
                // we are not ignoring transactions, or the cached object was not removed by the given transaction, so report its removal
                 changedObject = key.getObject();
            }
        }
        if (changedObject != null){
            removedObject(entityName, extractPrimaryKeyFromObject(changedObject));
        }
    }


    /**
     * Re-reads the row and tests it against the criteria. A row that no longer matches is reported
     * as removed, keyed from the fresh object; one that matches is reported as updated. Without
     * criteria every retrieved row counts as updated.
     */
    public void updatedObject(String queryName, String entityName, String transactionId, String rowId){
        Object updatedObject = retrieveChangedObject(entityName, transactionId, rowId);
        if(updatedObject != null){
            boolean doesNewObjectConform = true;
            if(query.getSelectionCriteria() != null){
                AbstractSession session = (AbstractSession)context.getJpaSession();
                doesNewObjectConform = query.getSelectionCriteria().doesConform(updatedObject, session, getTranslationRow(), InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            }
            if (doesNewObjectConform){
                updatedObject(updatedObject);
            } else {
                removedObject(entityName, extractPrimaryKeyFromObject(updatedObject));
            }
        }
  
    }

    /**
     * Returns null when the row is skipped as an own-transaction change, or when the read finds no
     * row for the ROWID.
     */
    public Object retrieveChangedObject(String entityName, String transactionId, String rowId){
        DataServiceLogger.finest("qcn_retrieved_changed", new Object[]{entityName, transactionId, rowId});
        AbstractSession session = (AbstractSession)context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptorForAlias(entityName);
        CacheKey key = getCacheKeyForObjectForRowId(rowId, descriptor, session);
        Object changedObject = null;
        // The key is null-checked before getTransactionId is called, and a null transaction id on
        // the key also lets the read go ahead.
        if (! ignoreOwnTransactions || ((key == null) || (key.getTransactionId() == null)) || (!key.getTransactionId().equals(transactionId))){
            // we are interested in this object if we are not ignoring transactions, if it is not in the cache
            // or if the transaction id is different (to pick up changes made by other transactions)
            ExpressionBuilder builder = new ExpressionBuilder();
            Expression expression = builder.getField(DataServiceChangeNotificationListener.ROWID).equal(rowId);
            ReadObjectQuery query = new ReadObjectQuery(descriptor.getJavaClass(), expression);
            // Refreshing makes the database values overwrite any cached copy, so a stale cached
            // object is not returned.
            query.refreshIdentityMapResult();
            changedObject = session.executeQuery(query);
        }
        return changedObject;    
    }
    
    /**
     * Builds a single-field ROWID index and a one-element CacheId holding the row id, then looks
     * the pair up in the session's identity maps. Callers treat a null result as the row not being
     * cached.
     */
    protected CacheKey getCacheKeyForObjectForRowId(String rowId, ClassDescriptor descriptor, AbstractSession session){
        List<DatabaseField> fields = new ArrayList<DatabaseField>();
        fields.add(new DatabaseField(DataServiceChangeNotificationListener.ROWID));
        CacheIndex index = descriptor.getCachePolicy().getCacheIndex(fields);
        CacheId id = new CacheId(new Object[]{rowId});
        CacheKey key = session.getIdentityMapAccessorInstance().getIdentityMapManager().getCacheKeyByIndex(index, id, true, descriptor);
        return key;
    }

    public void unsubscribe(){
        // setDatabaseEventListener must have been called first, or this throws
        // NullPointerException.
        databaseEventListener.unregister(context.getJpaSession());
    }
}
