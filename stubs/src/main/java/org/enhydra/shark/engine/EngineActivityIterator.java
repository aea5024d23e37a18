/* Stand-in for the workflow platform (see README): activities found by the stand-in engine. */
package org.enhydra.shark.engine;

import java.util.Iterator;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;

class EngineActivityIterator implements WfActivityIterator {

    private final List<WfActivity> activities;
    private final Iterator<WfActivity> next;

    EngineActivityIterator(List<WfActivity> activities) {
        this.activities = activities;
        this.next = activities.iterator();
    }

    @Override
    public int how_many() {
        return activities.size();
    }

    /**
     * The transaction argument is ignored. The count is always the size of the list given at
     * construction.
     */
    @Override
    public int how_many(SharkTransaction st) {
        return activities.size();
    }

    @Override
    public WfActivity get_next_object() {
        return next.next();
    }

    @Override
    public WfActivity get_next_object(SharkTransaction st) {
        return next.next();
    }
}
