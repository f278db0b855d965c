/*
 * Stand-in for the Oracle JDBC driver's change notification listener, which cannot be had here.
 */
package oracle.jdbc.dcn;

public interface DatabaseChangeListener {
    void onDatabaseChangeNotification(DatabaseChangeEvent event);
}
