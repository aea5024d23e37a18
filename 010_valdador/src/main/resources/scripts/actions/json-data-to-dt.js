/*
 * Form action "json-data-to-dt" (JSONDataToDT, 010 and 013): fills the table tableId with the rows in
 * the JSON text of contentVariable: a list of objects by column id, or an object of column arrays.
 * The table is emptied first; with condition, rows for which it does not hold (context variable
 * currentRow) are removed again. On a click of its button or a change of the variable it is bound
 * to. Text that is not JSON is reported and the table is left as it was.
 */
function rowsOf(data) {
    if (Array.isArray(data)) {
        return data;
    }
    var rows = [];
    Object.keys(data || {}).forEach(function (column) {
        (data[column] || []).forEach(function (value, row) {
            rows[row] = rows[row] || {};
            rows[row][column] = value;
        });
    });
    return rows;
}

function load() {
    var text = form.get(params.contentVariable);
    var data;
    try {
        data = text == null || String(text).trim() === '' ? [] : JSON.parse(String(text));
    } catch (notJson) {
        form.message('Zmienna ' + params.contentVariable + ' nie zawiera danych JSON');
        return;
    }
    var table = form.table(params.tableId);
    table.clear();
    rowsOf(data).forEach(function (row) {
        table.addRow(row);
    });
    if (params.condition) {
        for (var row = table.size() - 1; row >= 0; row--) {
            if (!params.condition({currentRow: row})) {
                table.removeRow(row);
            }
        }
    }
}

function onClick() {
    load();
}

function onChange() {
    load();
}
