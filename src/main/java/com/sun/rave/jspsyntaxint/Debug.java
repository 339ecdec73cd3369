package com.sun.rave.jspsyntaxint;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.openide.ErrorManager;

/**
 * A helper class encapsulating debug logging
 *
 */
abstract class Debug {

    /** No need to create an instance of this class. */
    private Debug() {}

    /** Query the logable level for a given class. */
    public static boolean isLoggable(final Class clazz) {
        return ErrorManager.getDefault().getInstance(clazz.getName()).isLoggable(ErrorManager.INFORMATIONAL);
    }

    /** Issues a new debugging message. */
    public static void log(final Class clazz, final String message) {
        ErrorManager.getDefault().getInstance(clazz.getName()).log(message);
    }

    /** Dumps the current thread stack to a log. */
    public static void dumpStack(final Class clazz) {
        // The level is checked first so that a stack trace is only built when INFORMATIONAL output
        // would actually be kept.
        if(ErrorManager.getDefault().getInstance(clazz.getName()).isLoggable(ErrorManager.INFORMATIONAL)) {
            final StringWriter sw = new StringWriter();
            // The Throwable is never thrown. It only records the current call stack, with this
            // method as the top frame.
            new Throwable().printStackTrace(new PrintWriter(sw));
            log(clazz, sw.getBuffer().toString());
        }
    }
}
