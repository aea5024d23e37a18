/*
 * Form action "processdata-from-query-action" (GetDataFromPredefinedQueryAction): runs the stored
 * query queryName (from queryTable, else the system's stored queries) on database and writes the
 * result columns to the targetVariables of the same id (case ignored). Each query parameter is
 * "value type" (type: string, integer, float; default string); a value "@id" is the form variable id.
 * With dynamicTableId the rows go to that table (emptied first with overwrite). Otherwise a column
 * variable gets all the values (added to its own unless overwrite); another variable the only
 * value, or with several values by multiVals: first, unique (the distinct values joined with ';')
 * or block (the default: the user is told). On form load, a click of its button or a change.
 */
function typed(item) {
    var reference = /^@(\S+)\s*(\S*)$/.exec(String(item).trim());
    if (!reference) {
        return String(item);
    }
    var value = form.get(reference[1]);
    return "'" + (value == null ? '' : value) + "' " + (reference[2] || 'string');
}

function valueOf(row, id) {
    for (var column in row) {
        if (column.toLowerCase() === id.toLowerCase()) {
            return {found: true, value: row[column]};
        }
    }
    return {found: false};
}

function single(id, values) {
    var method = String(params.multiVals || 'block').toLowerCase();
    if (values.length === 1 || method === 'first') {
        form.set(id, values[0]);
    } else if (method === 'unique') {
        form.set(id, values.filter(function (value, i) {
            return values.indexOf(value) === i;
        }).join(';'));
    } else {
        form.message('Zapytanie ' + params.queryName + ' zwróciło ' + values.length + ' wartości dla zmiennej ' + id);
    }
}

function load() {
    var reply = form.http('GET', '/api/db/getQueryData', {database: params.database, queryTable: params.queryTable || '',
        queryName: params.queryName, 'queryParams[]': (params.queryParams || []).map(typed)});
    if (reply.status !== 200) {
        form.message('Nie można wykonać zapytania ' + params.queryName + ': ' + reply.text);
        return;
    }
    var rows = reply.json();
    var targets = (params.targetVariables || []).filter(function (id) {
        var known = rows.length === 0 || valueOf(rows[0], id).found;
        if (!known) {
            form.message('Zapytanie ' + params.queryName + ' nie zwraca kolumny ' + id);
        }
        return known;
    });
    if (params.dynamicTableId) {
        var table = form.table(params.dynamicTableId);
        if (params.overwrite === true) {
            table.clear();
        }
        rows.forEach(function (row) {
            var values = {};
            targets.forEach(function (id) {
                values[id] = valueOf(row, id).value;
            });
            table.addRow(values);
        });
        return;
    }
    targets.forEach(function (id) {
        var values = rows.map(function (row) {
            return valueOf(row, id).value;
        });
        if (form.tableOf(id)) {
            form.set(id, params.overwrite === true ? values : form.get(id).concat(values));
        } else if (values.length > 0) {
            single(id, values);
        }
    });
}

function onLoad() {
    load();
}

function onClick() {
    load();
}

function onChange() {
    load();
}
