/* Stand-in for the workflow platform (see README): the engine's own side of a transaction. */
package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.SharkTransaction;

public interface SharkInternalTransaction extends SharkTransaction {
}
