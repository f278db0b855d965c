/*
 * Stand-in for the Oracle JDBC driver's change notification registration, which cannot be had here.
 * It keeps its listeners; the code that plays the database hands it each committed row change.
 */
package oracle.jdbc.dcn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseChangeRegistration {
    private final List<DatabaseChangeListener> listeners = new CopyOnWriteArrayList<DatabaseChangeListener>();

    public void addListener(DatabaseChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DatabaseChangeListener listener) {
        listeners.remove(listener);
    }

    /** Delivers a change to every listener, as the database does after the change commits. */
    public void notifyListeners(DatabaseChangeEvent event) {
        // Listeners run on the caller's thread here, whereas the Oracle driver delivers
        // notifications from its own thread.
        for (DatabaseChangeListener listener : listeners) {
            listener.onDatabaseChangeNotification(event);
        }
    }
}
