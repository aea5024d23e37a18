/*
 * Form action "init-values" (InitValues, 010 and 013): a row the user adds gets the initial values in
 * the columns, paired by position ('true'/'false' become yes/no, numbers numbers); on form load the
 * empty cells of those columns get them too. Columns and values of different lengths are reported.
 */
function typed(text) {
    if (text === 'true' || text === 'false') {
        return text === 'true';
    }
    return /^-?(0|[1-9]\d*)(\.\d+)?$/.test(text) ? Number(text) : text;
}

function fill(rows) {
    if ((params.columns || []).length !== (params.values || []).length) {
        form.message('Liczba kolumn (' + params.columns.length + ') i wartości (' + params.values.length + ') musi być równa');
        return;
    }
    params.columns.forEach(function (column, i) {
        var table = form.tableOf(column);
        rows(table).forEach(function (row) {
            var current = table.get(row, column);
            if (current == null || current === '') {
                table.set(row, column, typed(params.values[i]));
            }
        });
    });
}

function onRowAdd(table, row) {
    fill(function () {
        return [row];
    });
}

function onLoad() {
    fill(function (table) {
        var rows = [];
        for (var row = 0; row < table.size(); row++) {
            rows.push(row);
        }
        return rows;
    });
}
