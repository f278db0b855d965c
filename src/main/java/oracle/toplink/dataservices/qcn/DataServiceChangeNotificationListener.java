/*
 * Connects one QCN subscription to database change notifications. initialize prepares the query's
 * descriptor to carry the row id. registerQuery attaches this listener to a registration that
 * other listeners may share. Each event for the descriptor's table is routed by row operation to
 * the subscription. initialize must run before any event arrives, because
 * onDatabaseChangeNotification reads the descriptor it sets; unregister only detaches this
 * listener.
 */
package oracle.toplink.dataservices.qcn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscription;

import org.eclipse.persistence.descriptors.CacheIndex;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.Session;

/**
 * Hears the database's change notifications for one QCN subscription and passes on the changes to
 * its query's table, each named by transaction id and row id.
 */
public class DataServiceChangeNotificationListener implements DatabaseChangeListener {
    public static final String ROWID = "ROWID";

    protected ObjectLevelReadQuery query;
    protected ClassDescriptor descriptor;
    protected String queryName;
    protected DatabaseChangeRegistration registration;
    protected QCNSubscription subscription;

    public DataServiceChangeNotificationListener(ObjectLevelReadQuery query) {
        this.query = query;
    }

    /**
     * Makes the query's descriptor read the row id column, which nothing writes, and index its
     * cache by it, unless an earlier listener did so.
     */
    public void initialize(AbstractSession session) {
        descriptor = session.getDescriptor(query.getReferenceClass());
        List<DatabaseField> fields = new ArrayList<DatabaseField>();
        fields.add(new DatabaseField(ROWID));
        // Without this check, each QCN subscription on the same class would append another ROWID
        // field and another cache index.
        if (descriptor.getCachePolicy().getCacheIndex(fields) == null) {
            DatabaseField field = descriptor.buildField(ROWID);
            field.setInsertable(false);
            field.setUpdatable(false);
            // The field takes the next free slot; with three mapped columns it gets index 3, which
            // is its position once added.
            field.setIndex(descriptor.getFields().size());
            descriptor.getFields().add(field);
            descriptor.getAllFields().add(field);
            CacheIndex index = new CacheIndex(new DatabaseField[]{field});
            // the entity holds no row id, so the index is only filled from rows read
            index.setIsInsertable(false);
            index.setIsUpdateable(false);
            // From here the cache can find an entity by the row id that a notification names.
            descriptor.getCachePolicy().addCacheIndex(index);
        }
    }

    /**
     * The stand-in registration needs no connection; the Oracle driver's is made on one.
     */
    public static DatabaseChangeRegistration createDatabaseChangeRegistration(DatabaseSession session) {
        // Each call returns a new registration, so sharing one depends on the caller keeping and
        // reusing it.
        return new DatabaseChangeRegistration();
    }

    /**
     * Stores the query name, registration and subscription that later events and unregister rely
     * on, then starts listening.
     */
    public void registerQuery(DatabaseSession session, String queryName, Map<String, String> parameters, DatabaseChangeRegistration registration, QCNSubscription subscription) {
        this.queryName = queryName;
        this.registration = registration;
        this.subscription = subscription;
        registration.addListener(this);
    }

    public void onDatabaseChangeNotification(DatabaseChangeEvent event) {
        // Every listener on a shared registration gets every event, so each one drops events for
        // other tables; the match ignores case.
        if (!descriptor.getTableName().equalsIgnoreCase(event.getTableName())) {
            return;
        }
        String alias = descriptor.getAlias();
        // For example, an INSERT on EMPLOYEE in tx1 reaches newObject with this query's name, the
        // descriptor alias, tx1 and that row's id.
        switch (event.getRowOperation()) {
        case INSERT:
            subscription.newObject(queryName, alias, event.getTransactionId(), event.getRowId());
            break;
        case UPDATE:
            subscription.updatedObject(queryName, alias, event.getTransactionId(), event.getRowId());
            break;
        case DELETE:
            subscription.removedObject(queryName, alias, event.getTransactionId(), event.getRowId());
            break;
        }
    }

    /**
     * Detaches this listener only; the registration stays for the context's other subscriptions.
     */
    public void unregister(Session session) {
        // Afterwards the subscription hears no events from the registration, but the descriptor
        // keeps its ROWID field and cache index.
        registration.removeListener(this);
    }
}
