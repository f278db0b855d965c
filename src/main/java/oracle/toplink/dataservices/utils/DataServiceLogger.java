/*
 * Wraps java.util.logging: fine and finest log the key followed by the argument array, and only
 * when that level is enabled.
 */
package oracle.toplink.dataservices.utils;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a message key with its arguments; there is no message bundle.
 */
public class DataServiceLogger {
    static final Logger logger = Logger.getLogger("oracle.toplink.dataservices");

    public static void fine(String key, Object[] args){
        log(Level.FINE, key, args);
    }

    public static void finest(String key, Object[] args){
        log(Level.FINEST, key, args);
    }

    static void log(Level level, String key, Object[] args){
        if (logger.isLoggable(level)){
            // Key x with args {1, "a"} logs "x [1, a]"; a null array logs "x null".
            logger.log(level, key + " " + Arrays.toString(args));
        }
    }
}
