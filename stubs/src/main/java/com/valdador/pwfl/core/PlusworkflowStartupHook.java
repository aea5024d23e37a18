/* Stand-in for the workflow platform (see README): a hook run once the application has started. */
package com.valdador.pwfl.core;

public interface PlusworkflowStartupHook {

    void startup();
}
