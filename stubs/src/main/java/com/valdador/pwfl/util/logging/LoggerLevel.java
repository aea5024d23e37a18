/* Stand-in for the workflow platform (see README): the levels of the scheduled-task log. */
package com.valdador.pwfl.util.logging;

public enum LoggerLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
