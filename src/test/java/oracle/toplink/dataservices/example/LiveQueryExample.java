/*
 * Opens a context through TestSupport and prints every notification as one JSON line. A cache live
 * query hears create, merge and delete made through the context. A QCN live query then hears
 * changes committed in plain SQL and replayed as change notifications. Both queries use
 * Employee.highPaid with min 5000.
 */
package oracle.toplink.dataservices.example;

import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.DELETE;
import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.INSERT;
import static oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation.UPDATE;
import static oracle.toplink.dataservices.TestSupport.change;
import static oracle.toplink.dataservices.TestSupport.subscribe;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.Employee;
import oracle.toplink.dataservices.TestSupport;
import oracle.toplink.dataservices.livedata.ClientNotifier;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscriptionProvider;

import org.eclipse.persistence.jaxb.MarshallerProperties;

/**
 * A cache live query and a QCN live query on employees paid over 5000, printing each notification
 * as JSON; for QCN it plays the database.
 */
public class LiveQueryExample {
    public static void main(String[] args) throws JAXBException {
        DataServicePersistenceContext context = TestSupport.open();
        Marshaller marshaller = context.getJAXBContext().createMarshaller();
        marshaller.setProperty(MarshallerProperties.MEDIA_TYPE, "application/json");
        // One marshaller serves every notification; a JAXBException is rethrown unchecked because
        // sendNotification declares no checked exception.
        ClientNotifier printer = notification -> {
            try {
                marshaller.marshal(notification, System.out);
                System.out.println();
            } catch (JAXBException e) {
                throw new IllegalStateException(e);
            }
        };
        System.out.println("Cache live query:");
        subscribe(context, null, "Employee.highPaid", printer);
        context.create(null, new Employee(1, "Ann", 6000));
        // A salary of 7000 keeps Ann above min 5000, so this is reported as an update.
        context.merge(null, new Employee(1, "Ann", 7000));
        // The delete names the row by entity name and key, Employee and 1L.
        context.delete(null, "Employee", 1L);
        System.out.println("QCN live query:");
        subscribe(context, QCNSubscriptionProvider.QCN, "Employee.highPaid", printer);
        // Bob at 6000 passes min 5000; the raise to 8000 keeps him in the result, and the delete
        // removes him.
        change(context, "tx1", INSERT, 2, "Bob", 6000);
        change(context, "tx2", UPDATE, 2, 8000);
        change(context, "tx3", DELETE, 2);
        // Stopping unsubscribes both live queries through the context's subscription factory.
        context.stop();
    }
}
