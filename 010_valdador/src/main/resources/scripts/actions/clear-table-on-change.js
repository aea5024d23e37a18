/*
 * Form action "clear-table-on-change" (ClearTableOnChange, 010 and 013): the table tableId is emptied
 * when the variable the action is bound to changes to expectedValue (without expectedValue: on any
 * change), or when its button is clicked (013).
 */
function clear() {
    if (form.tables().indexOf(params.tableId) < 0) {
        form.message('Brak tabeli ' + params.tableId);
        return;
    }
    form.table(params.tableId).clear();
}

function onChange(variable, row) {
    var table = form.tableOf(variable);
    var value = table ? table.get(row, variable) : form.get(variable);
    if (params.expectedValue == null || String(value == null ? '' : value) === String(params.expectedValue)) {
        clear();
    }
}

function onClick() {
    clear();
}
