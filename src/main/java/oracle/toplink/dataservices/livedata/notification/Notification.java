/*
 * Its state is set once in the constructor and only read through getters; the no-argument
 * constructor leaves every field null.
 */
package oracle.toplink.dataservices.livedata.notification;

/**
 * One change to a live query's result: the entity that is new in it or updated, or the id of the
 * one removed from it.
 */
public class Notification {
    /**
     * These are the values that marshal as the type, e.g. "type":"new" in JSON.
     */
    public static final String NEW = "new";
    public static final String UPDATED = "updated";
    public static final String REMOVED = "removed";

    protected String type;
    protected String entityName;
    protected Object entity;
    protected Object id;

    /**
     * Every field stays null, because the class has no setters.
     */
    protected Notification() {
    }

    public Notification(String type, String entityName, Object entity, Object id) {
        this.type = type;
        this.entityName = entityName;
        this.entity = entity;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getEntity() {
        return entity;
    }

    public Object getId() {
        return id;
    }
}
