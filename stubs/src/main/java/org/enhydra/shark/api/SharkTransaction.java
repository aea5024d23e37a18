/* Stand-in for the workflow platform (see README): an engine transaction; the stand-in engine works inside the
 * Spring/Hibernate transaction, so this only marks that one is open. */
package org.enhydra.shark.api;

public interface SharkTransaction {
}
