/*
 * Checks cache live queries, which hear changes made through the context. Inserts, updates and
 * deletes inside the result are reported and changes outside it are not. An update that leaves the
 * result is a removal, and an unsubscribed query hears nothing.
 */
package oracle.toplink.dataservices.livedata.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import oracle.toplink.dataservices.Employee;
import oracle.toplink.dataservices.TestSupport;
import oracle.toplink.dataservices.livedata.notification.Notification;

import org.junit.Test;

public class CacheSubscriptionTest extends TestSupport {
    @Test
    public void reportsCommittedChangesToTheResult() {
        subscribe(context, null, "Employee.highPaid", heard::add);
        Employee ann = new Employee(1, "Ann", 6000);
        context.create(null, ann);
        assertHeard(1, Notification.NEW, 1L);
        // The notification carries the very object that was created, not a copy.
        assertSame(ann, heard.get(0).getEntity());
        context.merge(null, new Employee(1, "Ann", 7000));
        assertHeard(2, Notification.UPDATED, 1L);
        // The updated entity carries the new salary of 7000, not the earlier 6000.
        assertEquals(7000, ((Employee)heard.get(1).getEntity()).salary);
        context.delete(null, "Employee", 1L);
        assertHeard(3, Notification.REMOVED, 1L);
    }

    @Test
    public void changesOutsideTheResultAreNotReportedAndLeavingItIsARemoval() {
        subscribe(context, null, "Employee.highPaid", heard::add);
        context.create(null, new Employee(2, "Bob", 4000));
        context.delete(null, "Employee", 2L);
        // Bob's 4000 is below min 5000, so neither his create nor his delete is heard.
        assertEquals(0, heard.size());
        context.create(null, new Employee(3, "Cy", 6000));
        context.merge(null, new Employee(3, "Cy", 3000));
        // Cy's create at 6000 is heard first; the drop to 3000 takes him out of the result and is
        // the second notification.
        assertHeard(2, Notification.REMOVED, 3L);
    }

    @Test
    public void removalWithoutCriteriaIsNamedByTheAlias() {
        subscribe(context, null, "Employee.all", heard::add);
        context.create(null, new Employee(4, "Di", 100));
        context.delete(null, "Employee", 4L);
        // Employee.all has no criteria, so even a salary of 100 is heard, and the delete is the
        // second notification.
        assertHeard(2, Notification.REMOVED, 4L);
    }

    @Test
    public void unsubscribedQueryHearsNothing() {
        subscribe(context, null, "Employee.highPaid", heard::add).unsubscribe();
        context.create(null, new Employee(5, "Ed", 6000));
        assertEquals(0, heard.size());
    }
}
