/*
 * Extends the JPA-RS persistence context with a subscription factory and an optional database
 * change registration that QCN subscriptions share. The archive constructor builds everything
 * itself: the persistence unit, the entity manager factory, a transaction wrapper and a dynamic
 * JAXB context. The other constructor leaves that work to the superclass. Both constructors create
 * the subscription factory last and pass it this context. stop and finalize clean up subscriptions
 * before delegating, and the JAXB properties gain a notification metadata source.
 */
package oracle.toplink.dataservices;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.livedata.SubscriptionFactory;
import oracle.toplink.dataservices.livedata.notification.NotificationMetadataSource;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.Archive;
import org.eclipse.persistence.jpa.rs.PersistenceContext;
import org.eclipse.persistence.jpa.rs.util.JPARSLogger;
import org.eclipse.persistence.jpa.rs.util.JTATransactionWrapper;
import org.eclipse.persistence.jpa.rs.util.ResourceLocalTransactionWrapper;

public class DataServicePersistenceContext extends PersistenceContext{
    protected SubscriptionFactory subscriptionFactory = null;
    /**
     * Starts null. QCNSubscriptionProvider creates it on the first QCN subscription and reuses it
     * for every later one on this context.
     */
    protected DatabaseChangeRegistration databaseChangeRegistration = null;
    
    public DataServicePersistenceContext(Archive archive, Map<String, Object> properties, ClassLoader classLoader){
        List<SEPersistenceUnitInfo> persistenceUnits = PersistenceUnitProcessor.getPersistenceUnits(archive, classLoader);
        // Only the first persistence unit found in the archive is used, and any others are
        // ignored.
        SEPersistenceUnitInfo persistenceUnitInfo = persistenceUnits.get(0);
        name = persistenceUnitInfo.getPersistenceUnitName();
        EntityManagerFactoryImpl emf = createEntityManagerFactory(persistenceUnitInfo, properties);
        this.emf = emf;
        // A session with an external transaction controller gets the JTA wrapper; every other
        // session gets the resource-local wrapper.
        if (getJpaSession().hasExternalTransactionController()){
            transaction = new JTATransactionWrapper();  
        } else {
            transaction = new ResourceLocalTransactionWrapper();  
        }

        // If building the JAXB context fails, the failure is only logged at fine level and the
        // factory is closed. The context field then stays unset, and construction goes on to
        // create the subscription factory.
        try {
            this.context = createDynamicJAXBContext(emf.getServerSession());
        } catch (JAXBException jaxbe) {
            JPARSLogger.fine("exception_creating_jaxb_context", new Object[] {persistenceUnitInfo.getPersistenceUnitName(), jaxbe.toString()});
            emf.close();
        } catch (IOException e) {
            JPARSLogger.fine("exception_creating_jaxb_context", new Object[] {persistenceUnitInfo.getPersistenceUnitName(), e.toString()});
            emf.close();
        }
        subscriptionFactory = new SubscriptionFactory(this);
    }
    

    public DataServicePersistenceContext(String emfName, EntityManagerFactoryImpl emf, URI defaultURI) {
        super(emfName, emf, defaultURI);
        subscriptionFactory = new SubscriptionFactory(this);
    }
    
    
    /**
     * Takes the superclass properties and appends a NotificationMetadataSource to the OXM
     * metadata-source list, so the JAXB context also receives notification metadata.
     */
    protected Map<String, Object> createJAXBProperties(AbstractSession session) throws IOException {
        Map<String, Object> properties = super.createJAXBProperties(session);
        // The stored value must be a List, or this cast fails with ClassCastException.
        List<Object> metadataLocations = (List<Object>)properties.get("eclipselink.oxm.metadata-source");
        if(metadataLocations == null){
            // When no metadata source was configured, a new list is created and stored under the
            // key so the appended source is actually used.
            metadataLocations = new ArrayList<Object>();
            properties.put("eclipselink.oxm.metadata-source", metadataLocations);
        }
        metadataLocations.add(new NotificationMetadataSource());
        return properties;
    }

    public void finalize() {
        // Subscriptions are cleaned up first, and only then does the superclass finalization run.
        subscriptionFactory.cleanUpSubscriptions();
        super.finalize();
    }
    
    public SubscriptionFactory getSubscriptionFactory(){
        return subscriptionFactory;
    }
    
    public void stop(){
        // Subscriptions are cleaned up before the superclass stops this context.
        subscriptionFactory.cleanUpSubscriptions();
        super.stop();
    }

    public DatabaseChangeRegistration getDatabaseChangeRegistration() {
        return databaseChangeRegistration;
    }

    public void setDatabaseChangeRegistration(DatabaseChangeRegistration databaseChangeRegistration) {
        this.databaseChangeRegistration = databaseChangeRegistration;
    }
}
