/*
 * Tests the persistence context itself: opening from the first archive's unit or over an existing
 * factory, marshalling notifications to JSON and XML, and that stop unsubscribes every live query
 * of both kinds. Each test gets a fresh context from TestSupport, and tearDown stops it again.
 */
package oracle.toplink.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.Vector;

import javax.persistence.Persistence;
import javax.xml.bind.Marshaller;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeEvent.RowOperation;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.livedata.notification.Notification;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscriptionProvider;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.junit.Test;

public class DataServicePersistenceContextTest extends TestSupport {
    /**
     * Wraps the entity with the entity name Employee and id 4L, so the JSON checks can look for an
     * id value of 4.
     */
    String marshal(String type, Object entity, String mediaType) throws Exception {
        Marshaller marshaller = context.getJAXBContext().createMarshaller();
        marshaller.setProperty(MarshallerProperties.MEDIA_TYPE, mediaType);
        StringWriter out = new StringWriter();
        marshaller.marshal(new Notification(type, "Employee", entity, 4L), out);
        return out.toString();
    }

    @Test
    public void opensFromTheArchivesFirstUnit() {
        assertEquals("employees", context.getName());
        // Creating through the context must make the row visible to Employee.all, which shows that
        // the unit and its database work.
        context.create(null, new Employee(1, "Ann", 6000));
        assertEquals(1, context.queryMultipleResults(null, "Employee.all", Collections.emptyMap(), Collections.emptyMap()).size());
        assertNotNull(context.getSubscriptionFactory());
    }

    @Test
    public void opensOverAFactory() {
        EntityManagerFactoryImpl emf = (EntityManagerFactoryImpl)Persistence.createEntityManagerFactory("employees");
        // This second context is stopped here, because tearDown only stops the inherited one.
        DataServicePersistenceContext overFactory = new DataServicePersistenceContext("employees", emf, URI.create("http://localhost/"));
        subscribe(overFactory, null, "Employee.all", heard::add);
        overFactory.create(null, new Employee(3, "Cy", 6000));
        assertEquals(Notification.NEW, heard.get(0).getType());
        // Removes the row with id 3 again; each open also empties EMPLOYEE.
        overFactory.delete(null, "Employee", 3L);
        overFactory.stop();
    }

    @Test
    public void notificationsMarshalToJsonAndXml() throws Exception {
        String json = marshal(Notification.NEW, new Employee(4, "Di", 6000), "application/json");
        assertTrue(json, json.matches(".*\"type\":\"new\",\"entityName\":\"Employee\",\"entity\":\\{.*\"name\":\"Di\",\"salary\":6000.*"));
        json = marshal(Notification.REMOVED, null, "application/json");
        // With no entity present, the id 4L marshals as an object whose value is 4.
        assertTrue(json, json.matches(".*\"type\":\"removed\".*\"id\":\\{.*\"value\":4.*"));
        String xml = marshal(Notification.NEW, new Employee(4, "Di", 6000), "application/xml");
        assertTrue(xml, xml.matches(".*<notification>.*<type>new</type>.*<name>Di</name>.*"));
    }

    @Test
    public void stopUnsubscribesEveryLiveQuery() {
        // This is a live view of the descriptor's listeners; only the cache subscription adds one,
        // so the count goes from 1 to 0.
        Vector<?> listeners = context.getJpaSession().getDescriptor(Employee.class).getEventManager().getEventListeners();
        subscribe(context, null, "Employee.all", heard::add);
        subscribe(context, QCNSubscriptionProvider.QCN, "Employee.all", heard::add);
        DatabaseChangeRegistration registration = context.getDatabaseChangeRegistration();
        assertEquals(1, listeners.size());
        context.stop();
        assertEquals(0, listeners.size());
        // This event is played after stop: the QCN listener has left the registration, so the
        // insert reaches no one.
        registration.notifyListeners(new DatabaseChangeEvent("tx1", "EMPLOYEE", RowOperation.INSERT, "row"));
        assertEquals(0, heard.size());
    }
}
