/*
 * Form action "set-row-modified" (SetRowModified, 010 and 013): as set-row, column of a row = function
 * evaluated for that row (context variable currentRow) where condition holds, on a row add
 * (adding), on a change of another column of the row (updating; only updatingColumns when given),
 * on form load (initialization) or by the button buttonName (underButton); and every row again
 * when updateVariable, a variable outside the table (e.g. a rate the rows use), changes.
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
    if (params.updateVariable && variable === params.updateVariable) {
        setAll();
        return;
    }
    var watched = params.updatingColumns && params.updatingColumns.length > 0 ? params.updatingColumns.indexOf(variable) >= 0
        : form.tableOf(variable) != null && form.tableOf(variable).id === form.tableOf(params.column).id;
    if (params.underButton !== true && params.updating !== false && row != null && variable !== params.column && watched) {
        setRow(row);
    }
}
