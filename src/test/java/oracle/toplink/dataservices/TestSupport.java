/*
 * Shared fixture for the live query tests. subscribe builds the property map that
 * SubscriptionFactory reads. change commits a row change in its own transaction, then replays it
 * on the context's registration, which is the only way QCN events arrive in these tests. heard
 * collects notifications in arrival order for assertHeard.
 */
package oracle.toplink.dataservices;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation;
import oracle.toplink.dataservices.livedata.ClientNotifier;
import oracle.toplink.dataservices.livedata.QuerySubscription;
import oracle.toplink.dataservices.livedata.notification.Notification;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscriptionProvider;

import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.jpa.Archive;
import org.junit.After;
import org.junit.Before;

/**
 * Opens a context on the tests' H2 persistence unit with an empty EMPLOYEE table, subscribes live
 * queries, and plays the database's change notifications.
 */
public abstract class TestSupport {
    protected DataServicePersistenceContext context;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    protected List<Notification> heard = new ArrayList<Notification>();

    @Before
    public void setUp() {
        context = open();
    }

    @After
    public void tearDown() {
        context.stop();
    }

    public static DataServicePersistenceContext open() {
        ClassLoader loader = TestSupport.class.getClassLoader();
        // Only the first archive found is used; with several on the class path, their order
        // decides which unit opens.
        Archive archive = PersistenceUnitProcessor.findPersistenceArchives(loader).iterator().next();
        DataServicePersistenceContext context = new DataServicePersistenceContext(archive, new HashMap<String, Object>(), loader);
        EntityManager em = context.getEmf().createEntityManager();
        em.getTransaction().begin();
        // Emptied with native SQL in a committed transaction, so rows left by earlier tests do not
        // show up.
        em.createNativeQuery("DELETE FROM EMPLOYEE").executeUpdate();
        em.getTransaction().commit();
        em.close();
        return context;
    }

    /** A live query of the given subscription type on the named query, with min = 5000. */
    public static QuerySubscription subscribe(DataServicePersistenceContext context, String type, String queryName, ClientNotifier notifier) {
        Map<String, Object> properties = new HashMap<String, Object>();
        // A null type is stored as a null value, which the QCN provider does not answer, so the
        // factory makes a cache subscription.
        properties.put("eclipselink.live-query.subscription-type", type);
        properties.put(QCNSubscriptionProvider.QUERY_NAME, queryName);
        // Every query gets min = 5000 as a String, even Employee.all, which has no such parameter.
        properties.put(QCNSubscriptionProvider.QUERY_PARAMETERS, Collections.singletonMap("min", "5000"));
        // The cast requires every kind of subscription to extend QuerySubscription.
        QuerySubscription subscription = (QuerySubscription)context.getSubscriptionFactory().createSubscription(properties);
        subscription.addClientNotifier(notifier);
        return subscription;
    }

    /**
     * Commits the row change of employee id (values: name and salary, salary, or none) with plain
     * SQL, then hands the context's registration the change, as Oracle does after a commit.
     */
    public static void change(DataServicePersistenceContext context, String transactionId, RowOperation operation, long id, Object... values) {
        EntityManager em = context.getEmf().createEntityManager();
        em.getTransaction().begin();
        Query rowIdQuery = em.createNativeQuery("SELECT ROWID FROM EMPLOYEE WHERE ID = ?").setParameter(1, id);
        // A delete must read the row id before the row is gone; insert and update read it after
        // the change, once the row exists.
        Object rowId = operation == RowOperation.DELETE ? rowIdQuery.getSingleResult() : null;
        Query change = em.createNativeQuery(operation == RowOperation.INSERT ? "INSERT INTO EMPLOYEE (NAME, SALARY, ID) VALUES (?, ?, ?)"
                : operation == RowOperation.UPDATE ? "UPDATE EMPLOYEE SET SALARY = ? WHERE ID = ?" : "DELETE FROM EMPLOYEE WHERE ID = ?");
        // Values bind first and the id binds last. An UPDATE with 8000 binds 8000 to parameter 1
        // and the id to parameter 2; an INSERT with Bob, 6000 binds the id to 3.
        for (int i = 0; i < values.length; i++) {
            change.setParameter(i + 1, values[i]);
        }
        change.setParameter(values.length + 1, id);
        change.executeUpdate();
        // rowId is null here only for insert and update, so for those the query runs after the
        // change.
        if (rowId == null) {
            rowId = rowIdQuery.getSingleResult();
        }
        em.getTransaction().commit();
        em.close();
        // Sent only after commit, so a listener that reads the row sees the committed values; the
        // cast needs the row id to come back as a String.
        context.getDatabaseChangeRegistration().notifyListeners(new DatabaseChangeEvent(transactionId, "EMPLOYEE", operation, (String)rowId));
    }

    /** The last of count notifications heard is of type, on an Employee with the id. */
    protected void assertHeard(int count, String type, Object id) {
        // count is both the expected size and the 1-based position of the notification checked, so
        // count 3 checks heard index 2.
        assertEquals(count, heard.size());
        assertEquals(type, heard.get(count - 1).getType());
        assertEquals("Employee", heard.get(count - 1).getEntityName());
        assertEquals(id, heard.get(count - 1).getId());
    }
}
