/*
 * Turns reported entity changes into Notifications and hands each one to every ClientNotifier
 * added, in the order they were added. Subclasses report through newObject, updatedObject and
 * removedObject. The first two take the entity name from the object's descriptor alias and the id
 * from its primary key, both through the context's JPA session. Removal takes the entity name and
 * key from the caller. getTranslationRow exposes the String parameters for subclasses.
 */
package oracle.toplink.dataservices.livedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.notification.Notification;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseRecord;

/**
 * A subscription on a named query's result that hands each change to its client notifiers.
 */
public abstract class QuerySubscription implements Subscription {
    protected DataServicePersistenceContext context;
    protected ObjectLevelReadQuery query;
    protected Map<String, String> parameters;
    /**
     * Notifiers hear changes in the order they were added; adding the same notifier twice makes it
     * hear each change twice.
     */
    protected List<ClientNotifier> clientNotifiers = new ArrayList<ClientNotifier>();

    public QuerySubscription(DataServicePersistenceContext context, ObjectLevelReadQuery query, Map<String, String> parameters) {
        this.context = context;
        this.query = query;
        this.parameters = parameters;
    }

    public void addClientNotifier(ClientNotifier clientNotifier){
        clientNotifiers.add(clientNotifier);
    }

    public void newObject(Object object){
        notifyClients(new Notification(Notification.NEW, getAlias(object), object, extractPrimaryKeyFromObject(object)));
    }

    public void updatedObject(Object object){
        notifyClients(new Notification(Notification.UPDATED, getAlias(object), object, extractPrimaryKeyFromObject(object)));
    }

    /**
     * The notification's entity is null here, and the name and key are taken as given rather than
     * read from a descriptor.
     */
    public void removedObject(String entityName, Object primaryKey){
        notifyClients(new Notification(Notification.REMOVED, entityName, null, primaryKey));
    }

    public Object extractPrimaryKeyFromObject(Object object){
        // A null object gives a null key without consulting the session.
        if (object == null){
            return null;
        }
        AbstractSession session = (AbstractSession)context.getJpaSession();
        // The object builder reads the key from the mapped id, so Employee(1, "Ann", 6000) gives
        // 1L, as the tests assert.
        return session.getDescriptor(object).getObjectBuilder().extractPrimaryKeyFromObject(object, session);
    }

    /**
     * The query's parameters as the row its selection criteria are checked against.
     */
    protected DatabaseRecord getTranslationRow(){
        DatabaseRecord row = new DatabaseRecord();
        // A null parameter map still yields an empty row, so queries without parameters get a row.
        if (parameters != null){
            for (Map.Entry<String, String> parameter : parameters.entrySet()){
                // Values are put in as Strings, so min becomes the String 5000, not a number.
                row.put(parameter.getKey(), parameter.getValue());
            }
        }
        return row;
    }

    protected String getAlias(Object object){
        return context.getJpaSession().getDescriptor(object).getAlias();
    }

    protected void notifyClients(Notification notification){
        for (ClientNotifier clientNotifier : clientNotifiers){
            clientNotifier.sendNotification(notification);
        }
    }
}
