/* Stand-in for the workflow platform (see README): named number sequences kept in the platform database. */
package com.valdador.pwfl.database.sequence;

public interface SequenceService {

    boolean sequenceExist(String name);

    /** A new sequence whose current value is start; each next value adds step. */
    void createSequence(String name, int start, int step);

    /** Advances the sequence by its step and returns the new value. */
    Long getNextSequenceValue(String name);

    /** The value last given (the start value before any). */
    Long getCurrentSequenceValue(String name);

    /** Sets the sequence back to its start value. */
    void resetSequence(String name);

    void deleteSequence(String name);
}
