/*
 * Form action "set-row" (SetRow, 010 and 013): column of a row = function evaluated for that row
 * (context variable currentRow), in rows where condition holds (without condition: in every row).
 * On a row add (adding), on a change of another column of the row (updating; only the
 * updatingColumns when given) and on form load for every row (initialization); with underButton
 * only the button buttonName, added to the table, sets every row.
 */
function setRow(row) {
    if (!params.condition || params.condition({currentRow: row})) {
        form.tableOf(params.column).set(row, params.column, params['function']({currentRow: row}));
    }
}

function setAll() {
    for (var row = 0; row < form.tableOf(params.column).size(); row++) {
        setRow(row);
    }
}

function onLoad() {
    if (params.underButton === true) {
        form.addButton(params.buttonName || 'Ustaw', form.tableOf(params.column).id);
    } else if (params.initialization !== false) {
        setAll();
    }
}

function onClick(button) {
    if (params.underButton === true && button === (params.buttonName || 'Ustaw')) {
        setAll();
    }
}

function onRowAdd(table, row) {
    if (params.underButton !== true && params.adding !== false && table === form.tableOf(params.column).id) {
        setRow(row);
    }
}

function onChange(variable, row) {
    var watched = params.updatingColumns && params.updatingColumns.length > 0 ? params.updatingColumns.indexOf(variable) >= 0
        : form.tableOf(variable) != null && form.tableOf(variable).id === form.tableOf(params.column).id;
    if (params.underButton !== true && params.updating !== false && row != null && variable !== params.column && watched) {
        setRow(row);
    }
}
