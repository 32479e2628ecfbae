/*
 * Wraps java.util.logging so callers log a coded message, always at WARNING level, written as
 * "[code] message".
 */
package cn.js.icode.common.log;

import java.util.logging.Level;

public class Logger {
    private java.util.logging.Logger logger;

    private Logger(Class<?> clazz) {
        logger = java.util.logging.Logger.getLogger(clazz.getName());
    }

    public static Logger getInstance(Class<?> clazz) {
        // Each call makes a new wrapper, though the underlying logger is shared per class name.
        return new Logger(clazz);
    }

    public void log(int code, String message) {
        logger.log(Level.WARNING, "[" + code + "] " + message);
    }
}
