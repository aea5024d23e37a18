/* Stand-in for the workflow platform (see README): the engine client API's access to the stand-in
 * engine (WorkflowEngine, whose calls join the transaction the thread is in). */
package org.enhydra.shark.engine;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import org.enhydra.shark.api.client.wfbase.BaseException;

final class Engine {

    static org.springframework.jdbc.core.JdbcTemplate jdbc() {
        return new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource());
    }

    static WorkflowEngine get() {
        return SpringContext.getBean(WorkflowEngine.class);
    }

    interface Call<T> {
        T call();
    }

    /** Runs a call on the engine; its refusals (unknown ids, closed activities) become BaseException. */
    static <T> T call(Call<T> call) throws BaseException {
        try {
            return call.call();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    private Engine() {
    }
}
