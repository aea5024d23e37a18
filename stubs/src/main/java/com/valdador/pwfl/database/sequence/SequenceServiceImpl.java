/* Stand-in for the workflow platform (see README): named number sequences kept in the table pm_sequences. */
package com.valdador.pwfl.database.sequence;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each change runs in a transaction of its own on the platform database (the caller's is suspended), so a
 * value once given is never given again, whatever happens to the caller's transaction (as with database sequences).
 */
@Service
public class SequenceServiceImpl implements SequenceService {

    private JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    private TransactionTemplate transaction() {
        TransactionTemplate transaction = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
        transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return transaction;
    }

    @Override
    public boolean sequenceExist(String name) {
        return jdbc().queryForObject("SELECT COUNT(*) FROM pm_sequences WHERE name = ?", Long.class, name) > 0;
    }

    @Override
    public void createSequence(String name, int start, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Sequence " + name + ": the step cannot be 0");
        }
        if (sequenceExist(name)) {
            throw new IllegalStateException("Sequence " + name + " exists already");
        }
        transaction().execute(status -> jdbc().update("INSERT INTO pm_sequences (name, start_value, step, current_value) VALUES (?, ?, ?, ?)",
                name, (long) start, (long) step, (long) start));
    }

    @Override
    public Long getNextSequenceValue(final String name) {
        return transaction().execute(status -> {
            JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
            // The update locks the row until the transaction ends, so the value read is this caller's.
            if (jdbc.update("UPDATE pm_sequences SET current_value = current_value + step WHERE name = ?", name) == 0) {
                throw new IllegalArgumentException("No sequence " + name);
            }
            return jdbc.queryForObject("SELECT current_value FROM pm_sequences WHERE name = ?", Long.class, name);
        });
    }

    @Override
    public Long getCurrentSequenceValue(String name) {
        List<Long> values = jdbc().queryForList("SELECT current_value FROM pm_sequences WHERE name = ?", Long.class, name);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("No sequence " + name);
        }
        return values.get(0);
    }

    @Override
    public void resetSequence(String name) {
        if (transaction().execute(status -> jdbc().update("UPDATE pm_sequences SET current_value = start_value WHERE name = ?", name)) == 0) {
            throw new IllegalArgumentException("No sequence " + name);
        }
    }

    @Override
    public void deleteSequence(String name) {
        transaction().execute(status -> jdbc().update("DELETE FROM pm_sequences WHERE name = ?", name));
    }
}
