/*
 * Form action "hide-rows" (HideRows): on the table it is bound to, hides the rows whose cell in
 * column equals value (empty: rows with an empty cell) and shows the others. Applied on form load,
 * on a change and on a row add.
 */
function text(value) {
    return value == null ? '' : String(value);
}

function apply() {
    var table = form.tableOf(params.column);
    if (!table) {
        form.message('Kolumna ' + params.column + ' nie należy do tabeli');
        return;
    }
    for (var row = 0; row < table.size(); row++) {
        table.setRowVisible(row, text(table.get(row, params.column)) !== text(params.value));
    }
}

function onLoad() {
    apply();
}

function onChange() {
    apply();
}

function onRowAdd() {
    apply();
}
