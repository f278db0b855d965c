/*
 * Checks QCN live queries on Employee.highPaid, whose changes arrive only as notifications
 * replayed by TestSupport.change. It covers new, updated and removed reports, which requests the
 * provider answers, skipping changes by a cached entry's own transaction, ignoring deletes of rows
 * that are not cached, and one registration shared by subscriptions that unsubscribe separately.
 */
package oracle.toplink.dataservices.livedata.qcn;

import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.DELETE;
import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.INSERT;
import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.Employee;
import oracle.toplink.dataservices.TestSupport;
import oracle.toplink.dataservices.livedata.notification.Notification;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.rs.exceptions.JPARSException;
import org.junit.Test;

public class QCNSubscriptionTest extends TestSupport {
    QCNSubscription subscribe(List<Notification> notifications) {
        // Always the QCN type on Employee.highPaid, with min 5000 set by TestSupport.
        return (QCNSubscription)TestSupport.subscribe(context, QCNSubscriptionProvider.QCN, "Employee.highPaid", notifications::add);
    }

    int salary(int index) {
        return ((Employee)heard.get(index).getEntity()).salary;
    }

    @Test
    public void reportsTheRowsThatNotificationsName() {
        subscribe(heard);
        change(context, "tx1", INSERT, 1, "Ann", 6000);
        assertHeard(1, Notification.NEW, 1L);
        // The reported entity holds the committed values, here a salary of 6000.
        assertEquals(6000, salary(0));
        change(context, "tx2", UPDATE, 1, 7000);
        assertHeard(2, Notification.UPDATED, 1L);
        assertEquals(7000, salary(1));
        change(context, "tx3", UPDATE, 1, 100);
        // An update to 100 takes the row below min 5000, so it is reported as a removal.
        assertHeard(3, Notification.REMOVED, 1L);
        change(context, "tx4", DELETE, 1);
        // The delete is still reported as a removal, even though the row had already left the
        // result.
        assertHeard(4, Notification.REMOVED, 1L);
    }

    @Test
    public void providerAnswersOnlyQcnOnAKnownObjectQuery() {
        QCNSubscriptionProvider provider = new QCNSubscriptionProvider();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(QCNSubscriptionProvider.QUERY_NAME, "Employee.highPaid");
        // Without a subscription type, the provider declines with null.
        assertNull(provider.createSubscription(context, properties));
        properties.put("eclipselink.live-query.subscription-type", QCNSubscriptionProvider.QCN);
        properties.remove(QCNSubscriptionProvider.QUERY_NAME);
        // The QCN type without a query name also gives null.
        assertNull(provider.createSubscription(context, properties));
        try {
            properties.put(QCNSubscriptionProvider.QUERY_NAME, "Employee.missing");
            // An unknown query name throws JPARSException instead of returning null.
            provider.createSubscription(context, properties);
            fail();
        } catch (JPARSException expected) {
        }
        try {
            properties.put(QCNSubscriptionProvider.QUERY_NAME, "Employee.raise");
            // Employee.raise is an update query, not an object read, so asking for it fails with a
            // RuntimeException.
            provider.createSubscription(context, properties);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void changesByTheCachedEntrysTransaction() {
        QCNSubscription subscription = subscribe(heard);
        change(context, "tx1", INSERT, 3, "Cy", 6000);
        AbstractSession session = (AbstractSession)context.getJpaSession();
        // Marks the cached entry for id 3 as written in tx2, the transaction of the next change.
        session.getIdentityMapAccessorInstance().getCacheKeyForObject(3L, Employee.class, session.getDescriptor(Employee.class), false).setTransactionId("tx2");
        change(context, "tx2", UPDATE, 3, 7000);
        // The tx2 update matches the entry's own transaction and is skipped, so only the insert is
        // heard.
        assertEquals(1, heard.size());
        // With the check turned off, a change in tx2 is reported again.
        subscription.setIgnoreOwnTransactions(false);
        change(context, "tx2", DELETE, 3);
        assertHeard(2, Notification.REMOVED, 3L);
    }

    @Test
    public void deleteOfARowNotInTheCacheIsNotReported() {
        subscribe(heard);
        change(context, "tx1", INSERT, 5, "Ed", 6000);
        // Emptying the identity maps drops id 5, so the later delete finds no cached entity and
        // only the insert remains heard.
        context.getJpaSession().getIdentityMapAccessor().initializeAllIdentityMaps();
        change(context, "tx2", DELETE, 5);
        assertEquals(1, heard.size());
    }

    @Test
    public void subscriptionsShareOneRegistrationAndUnsubscribeAlone() {
        List<Notification> other = new ArrayList<Notification>();
        QCNSubscription first = subscribe(heard);
        DatabaseChangeRegistration registration = context.getDatabaseChangeRegistration();
        assertNotNull(registration);
        subscribe(other);
        // The second subscription reuses the context's registration instead of making a new one.
        assertSame(registration, context.getDatabaseChangeRegistration());
        first.unsubscribe();
        change(context, "tx1", INSERT, 4, "Di", 6000);
        // After first unsubscribes, only the other subscription hears the insert.
        assertEquals(0, heard.size());
        assertEquals(1, other.size());
    }
}
