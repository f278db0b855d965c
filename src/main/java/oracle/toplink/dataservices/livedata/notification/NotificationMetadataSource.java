/*
 * Builds one XmlBindings in the constructor for Notification's package, with a single java-type
 * entry. getXmlBindings returns that same instance on every call, whatever properties or class
 * loader are passed.
 */
package oracle.toplink.dataservices.livedata.notification;

import java.util.Map;

import org.eclipse.persistence.jaxb.metadata.MetadataSource;
import org.eclipse.persistence.jaxb.xmlmodel.JavaType;
import org.eclipse.persistence.jaxb.xmlmodel.XmlAccessType;
import org.eclipse.persistence.jaxb.xmlmodel.XmlBindings;
import org.eclipse.persistence.jaxb.xmlmodel.XmlBindings.JavaTypes;
import org.eclipse.persistence.jaxb.xmlmodel.XmlRootElement;

/**
 * Binds Notification, by its fields, to a root element of the persistence context's JAXB context.
 */
public class NotificationMetadataSource implements MetadataSource {

    private XmlBindings xmlBindings;

    public NotificationMetadataSource(){
        xmlBindings = new XmlBindings();
        xmlBindings.setPackageName(Notification.class.getPackage().getName());

        JavaTypes javaTypes = new JavaTypes();
        xmlBindings.setJavaTypes(javaTypes);

        JavaType javaType = new JavaType();
        javaType.setName(Notification.class.getSimpleName());
        // FIELD access binds the protected fields directly, because Notification has getters but
        // no setters; the tests see type, entityName, entity and id.
        javaType.setXmlAccessorType(XmlAccessType.FIELD);
        // An empty root element takes the default name, which the XML test sees as notification.
        javaType.setXmlRootElement(new XmlRootElement());
        javaTypes.getJavaType().add(javaType);
    }

    public XmlBindings getXmlBindings(Map<String, ?> properties, ClassLoader classLoader) {
        return this.xmlBindings;
    }
}
