/*
 * Form action "data-table-from-db-action" (DataTableFromDBAction, 010 and 013): fills the table with
 * the rows of the stored query queryKey on database datebaseName, pageSize rows a request. Each
 * query parameter is "value type" (string, integer, float, date; default string), a value "@id"
 * being the form variable id. Result column columnNames[i] (of type columnTypes[i]) goes to the
 * table variable dynamicVariables[columnIndexes[i]] (without indexes: dynamicVariables[i]); with
 * numbered the first table variable no column fills gets the row numbers 1, 2, ... With overwrite
 * the table is emptied first. With moving only the first page is loaded and the button
 * "Następna strona" on the table loads the next one while rows remain; without it all rows are
 * loaded at once. On form load and on a change of a variable the parameters name.
 */
var NEXT = 'Następna strona';

function parameter(item) {
    var match = /^'(.*)'\s*(\S*)$/.exec(item) || /^"(.*)"\s*(\S*)$/.exec(item) || /^(\S*)\s*(\S*)$/.exec(String(item).trim());
    var value = match[1];
    if (value.charAt(0) === '@') {
        value = form.get(value.substring(1));
    }
    return {value: value == null ? '' : String(value), type: match[2] || 'string'};
}

function target(i) {
    var indexes = params.columnIndexes || [];
    return params.dynamicVariables[indexes.length > i ? Number(indexes[i]) : i];
}

function page(table, start) {
    var parameters = (params.queryParameters || []).map(parameter);
    var reply = form.http('POST', '/api/actions/datafromdb/finder', {}, {dbName: params.datebaseName, queryKey: params.queryKey,
        start: start, limit: params.pageSize || 100,
        queryParameters: parameters.map(function (p) { return p.value; }),
        queryParametersTypes: parameters.map(function (p) { return p.type; }),
        columnNames: params.columnNames, columnTypes: params.columnTypes});
    if (reply.status !== 200) {
        form.message('Nie można pobrać danych zapytania ' + params.queryKey + ': ' + reply.text);
        return null;
    }
    var result = reply.json();
    var filled = (params.columnNames || []).map(function (column, i) {
        return target(i);
    });
    var numbers = params.numbered !== false ? params.dynamicVariables.filter(function (id) {
        return filled.indexOf(id) < 0;
    })[0] : null;
    result.data.forEach(function (row) {
        var values = {};
        (params.columnNames || []).forEach(function (column, i) {
            values[target(i)] = row[column] !== undefined ? row[column] : row[column.toLowerCase()];
        });
        if (numbers) {
            values[numbers] = table.size() + 1;
        }
        table.addRow(values);
    });
    return result;
}

function load() {
    var table = form.tableOf(params.dynamicVariables[0]);
    if (params.overwrite !== false) {
        table.clear();
    }
    var start = 0;
    var result;
    do {
        result = page(table, start);
        start += params.pageSize || 100;
    } while (result != null && params.moving === false && start < result.total);
    if (result != null && params.moving !== false && start < result.total) {
        form.addButton(NEXT, table.id);
        form.setVisible(NEXT, true);
    }
}

function onLoad() {
    load();
}

function onChange(variable) {
    var named = (params.queryParameters || []).some(function (item) {
        return String(item).indexOf('@' + variable) >= 0;
    });
    if (named) {
        load();
    }
}

function onClick(button) {
    if (button !== NEXT) {
        return;
    }
    var table = form.tableOf(params.dynamicVariables[0]);
    var result = page(table, table.size());
    if (result != null && table.size() >= result.total) {
        form.setVisible(NEXT, false);
    }
}
