/*
 * Exposes groupBy, marked @Function, which groups table columns by the values of chosen key
 * columns, aggregates the other columns, and returns the result as JSON. groupBy pairs each raw
 * column with an aggregate name by position and turns the raw and key column arrays into rows. It
 * collects rows with equal key values into groups in order of first appearance, then reduces each
 * raw column within each group through AggregateFunctionsUtil. The aggregated rows go into a
 * TableStore built from the raw columns, so a key column appears in the output only if it is also
 * a raw column, and Gson serializes that store.
 */
package com.valdador.cuf.common.general.functions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdador.cuf.common.tablestore.TableStore;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

import static java.util.stream.Collectors.toList;

@Functions
@FunctionsScript("/functions/groupBy-function.js")
public class GroupFunctions {

    /**
     * serializeNulls keeps null aggregates, such as min over an all-null group, as explicit JSON
     * nulls instead of dropping them.
     */
    private final static Gson gson = new GsonBuilder()
            .serializeNulls()
            .create();

    /**
     * aggregateFunctions must line up index by index with rawColumns; decimalPlaces is a numeric
     * string that only Double averages use.
     */
    @Function
    public String groupBy(String[] aggregateFunctions, Variable[] rawColumns, String concatSeparator,
                          String decimalPlaces, Variable[] groupByColumns) {

        final Map<String, FunctionType> columnFunctionSet = columnAggregateFunction(rawColumns, aggregateFunctions);

        // Key columns are appended after the raw columns, so each row carries both the values to
        // aggregate and the values to group on.
        final List<Row> rows = toRows(ArrayUtils.addAll(rawColumns, groupByColumns));
        final List<String> groupingColumnIds = Stream.of(groupByColumns).map(Variable::getId).collect(toList());
        final List<String> columnIds = Stream.of(rawColumns).map(Variable::getId).collect(toList());

        final List<GroupedRow> groupedRows = groupRows(rows, groupingColumnIds);

        final List<Row> aggregatedRows = aggregateGroupedRows(columnIds, groupedRows, concatSeparator, decimalPlaces, columnFunctionSet);

        final TableStore tableStore = createTableStore(aggregatedRows, rawColumns);

        return gson.toJson(tableStore);
    }

    /**
     * A name not in FunctionType makes valueOf throw IllegalArgumentException, fewer names than
     * columns throws ArrayIndexOutOfBoundsException, and two columns with the same id keep the
     * later function.
     */
    private Map<String, FunctionType> columnAggregateFunction(Variable[] columns, String[] aggregateFunctions) {
        final Map<String, FunctionType> result = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            result.put(columns[i].getId(), FunctionType.valueOf(aggregateFunctions[i]));
        }
        return result;
    }

    /**
     * The row count comes from the first column's array, so every Variable value must be an
     * Object[] at least that long; row i holds the i-th element of each column, tagged with its
     * column id.
     */
    private List<Row> toRows(Variable[] rawColumns) {
        final Variable column = rawColumns[0];
        final Object[] valuesInColumn = (Object[]) column.getValue();
        final int rowsCount = valuesInColumn.length;

        return IntStream.range(0, rowsCount)
                .mapToObj(i -> {
                    List<Column> columns = Arrays.stream(rawColumns)
                            .map(variable -> new Column(variable.getId(), ((Object[]) variable.getValue())[i]))
                            .collect(toList());
                    return new Row(columns);
                }).collect(toList());
    }

    /**
     * Groups keep the order in which their key first appears: keys A, B, A give group A with rows
     * 1 and 3, then group B with row 2.
     */
    private List<GroupedRow> groupRows(List<Row> rows, List<String> groupingColumnIds) {

        final List<GroupedRow> groupedRows = new LinkedList<>();

        rows.forEach(row -> {
            // rows are grouped by their grouping column values; the hash narrows the search
            final List<?> key = groupingColumnIds.stream()
                    .map(row::getValueForColumn)
                    .collect(toList());
            final int hash = key.hashCode();

            // The search over groups is linear; the int hash comparison rejects most groups
            // cheaply, and the key is then re-read from the group's first row so that a hash
            // collision cannot merge different keys.
            final Optional<GroupedRow> optionalGroupedRow = groupedRows.stream()
                    .filter(matchingRow -> matchingRow.getHash() == hash
                            && key.equals(groupingColumnIds.stream()
                                    .map(id -> new Row(matchingRow.getListOfColumns().get(0)).getValueForColumn(id))
                                    .collect(toList())))
                    .findFirst();

            // A matching group gets this row's columns appended; otherwise a new group starts with
            // this row and its key's hash.
            if (optionalGroupedRow.isPresent()) {
                List<List<Column>> columns = optionalGroupedRow.get().getListOfColumns();
                columns.add(row.getColumns());
            } else {
                final List<List<Column>> columns = new LinkedList<>();
                columns.add(row.getColumns());
                groupedRows.add(new GroupedRow(hash, columns));
            }
        });

        return groupedRows;
    }

    /**
     * Output rows follow group order, and within each row the columns follow the order of
     * columnIds, so key-only columns are dropped here.
     */
    private List<Row> aggregateGroupedRows(List<String> columnIds, List<GroupedRow> groupedRows, String concatSeparator,
                                           String decimalPlaces, Map<String, FunctionType> columnFunctionMap) {

        return groupedRows.stream().map(row -> {

            final List<List<Column>> listOfColumns = row.getListOfColumns();

            return columnIds.stream().map(columnId -> {

                // Collects this column's value from every row of the group, in row order; toRows
                // gives every row each column id, so the lookup finds a value for each row.
                List<Object> valuesToAggregate = listOfColumns.stream()
                        .map(columns -> columns.stream()
                                .filter(column -> column.getColumnId().equals(columnId))
                                .findFirst()
                                .orElseThrow(RuntimeException::new))
                        .map(Column::getValue)
                        .collect(toList());

                FunctionType aggregateFunctions = columnFunctionMap.get(columnId);

                return new Column(columnId, callAggregateFun(valuesToAggregate, concatSeparator, decimalPlaces, aggregateFunctions));
            }).collect(toList());

        }).map(Row::new).collect(toList());
    }

    /**
     * Sends one column's group values to the matching AggregateFunctionsUtil method; decimalPlaces
     * matters only for AVG and concatSeparator only for CONCAT.
     */
    private Object callAggregateFun(List<Object> valuesToAggregate, String concatSeparator,
                                    String decimalPlaces, FunctionType functionType) {
        switch (functionType) {
            case CONCAT:
                return AggregateFunctionsUtil.concat(valuesToAggregate, concatSeparator);
            case SUM:
                return AggregateFunctionsUtil.sum(valuesToAggregate);
            case MIN:
                return AggregateFunctionsUtil.min(valuesToAggregate);
            case MAX:
                return AggregateFunctionsUtil.max(valuesToAggregate);
            case AVG:
                return AggregateFunctionsUtil.avg(valuesToAggregate, decimalPlaces);
            case COUNT:
                return AggregateFunctionsUtil.count(valuesToAggregate);
            case GROUPINGVAL:
                // Each group is created with at least one row, so get(0) returns the first row's
                // value.
                return valuesToAggregate.get(0);
            default:
                throw new IllegalArgumentException("Aggregate function not found");
        }
    }

    private TableStore createTableStore(List<Row> aggregatedRows, Variable[] rawColumns) {

        final TableStore tableStore = new TableStore(rawColumns);
        // The data is emptied before records are added, so the store holds only the aggregated
        // rows, one record per group.
        tableStore.getData().clear();

        aggregatedRows.forEach(row -> tableStore.addRecord(row.getColumnsIds(), row.getColumnsValues()));

        return tableStore;
    }

}
