/* Stand-in for the workflow platform (see README): the engine's stored Activity object, as found among the
 * objects of a transaction. */
package org.enhydra.shark.instancepersistence.data;

import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;

import java.math.BigDecimal;

public class ActivityDO {

    private final String id;

    public ActivityDO(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The numeric object id: the leading number of the engine's id. */
    public ObjectId get_OId() throws DataObjectException {
        if (id == null || !id.matches("\\d+(_.*)?")) {
            throw new DataObjectException("No object id in " + id);
        }
        return new ObjectId(new BigDecimal(id.split("_")[0]));
    }
}
