/* Stand-in for the workflow platform (see README): a select of whole rows from one table, with conditions, order and paging. */
package com.valdador.dbexplorer.database;

import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Order;
import com.valdador.dbexplorer.database.query.Page;
import com.valdador.dbexplorer.database.query.Pagination;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Select {

    private final DatabaseSession session;
    private String schema;
    private String table;
    private Condition condition;
    private final List<Order> orders = new ArrayList<Order>();

    Select(DatabaseSession session) {
        this.session = session;
    }

    public Select from(String tableName) {
        return from(null, tableName);
    }

    public Select from(String schemaName, String tableName) {
        this.schema = schemaName;
        this.table = tableName;
        return this;
    }

    public Select where(Condition where) {
        this.condition = where;
        return this;
    }

    public Select addOrder(Order order) {
        orders.add(order);
        return this;
    }

    /** The one matching row, or null when none matches; more than one is an error. */
    public Record uniqueRecord() {
        List<Record> records = read(orders, 0, 2);
        if (records.size() > 1) {
            throw new IllegalStateException("More than one row of " + table + " matches");
        }
        return records.isEmpty() ? null : records.get(0);
    }

    public List<Record> list() {
        return read(orders, 0, 0);
    }

    /** The page's rows (its order first, then the select's) and the count of all matching rows. */
    public Page<Record> page(Pagination pagination) {
        List<Order> pageOrders = new ArrayList<Order>();
        if (pagination.getOrder() != null) {
            pageOrders.add(pagination.getOrder());
        }
        pageOrders.addAll(orders);
        List<Record> records = read(pageOrders, pagination.getOffset(), Math.max(pagination.getLimit(), 0));
        return new Page<Record>(records, count());
    }

    private Table resolve() {
        if (table == null) {
            throw new IllegalStateException("No table to select from");
        }
        return session.table(schema, table);
    }

    private List<Record> read(final List<Order> order, final int offset, final int limit) {
        final Table resolved = resolve();
        return session.work(connection -> {
            Parameters parameters = new Parameters(resolved);
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(resolved.sqlName());
            appendWhere(sql, parameters);
            for (int i = 0; i < order.size(); i++) {
                Order o = order.get(i);
                sql.append(i == 0 ? " ORDER BY " : ", ").append(parameters.column(o.getProperty()))
                        .append(o.getType() == Order.OrderType.DESC ? " DESC" : " ASC");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                parameters.bind(statement);
                if (limit > 0) {
                    statement.setMaxRows(offset + limit);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    List<Record> records = new ArrayList<Record>();
                    int skipped = 0;
                    while (rs.next()) {
                        if (skipped < offset) {
                            skipped++;
                            continue;
                        }
                        records.add(toRecord(resolved, rs));
                    }
                    return records;
                }
            }
        });
    }

    private long count() {
        final Table resolved = resolve();
        return session.work(connection -> {
            Parameters parameters = new Parameters(resolved);
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(resolved.sqlName());
            appendWhere(sql, parameters);
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                parameters.bind(statement);
                try (ResultSet rs = statement.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        });
    }

    private void appendWhere(StringBuilder sql, Parameters parameters) {
        if (condition != null) {
            sql.append(" WHERE ").append(condition.toSql(parameters));
        }
    }

    private static Record toRecord(Table table, ResultSet rs) throws SQLException {
        Record record = new Record(table);
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String label = metaData.getColumnLabel(i);
            String name;
            try {
                name = table.column(label);
            } catch (IllegalArgumentException e) {
                name = label;
            }
            record.load(name, rs.getObject(i));
        }
        record.markStored();
        return record;
    }
}
