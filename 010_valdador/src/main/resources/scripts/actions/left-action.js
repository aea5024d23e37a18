/*
 * Form action "left-action" (LeftAction, 010 and 013): pairs of columns, left[i] with taken[i]: what
 * is left of a row cannot be edited, and what is taken cannot be more than what is left nor below
 * 0: a taken cell changed beyond that is set back to the limit and the user is told. On form load
 * (blocking) and on a change of a taken column.
 */
function number(value) {
    var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
    return isNaN(parsed) ? 0 : parsed;
}

function onLoad() {
    (params.left || []).forEach(function (column) {
        form.setEditable(column, false);
    });
}

function onChange(variable, row) {
    var i = (params.taken || []).indexOf(variable);
    if (i < 0 || row == null) {
        return;
    }
    var table = form.tableOf(variable);
    var taken = number(table.get(row, variable));
    var left = number(table.get(row, params.left[i]));
    if (taken > left || taken < 0) {
        table.set(row, variable, taken < 0 ? 0 : left);
        form.message('Można pobrać od 0 do ' + left);
    }
}
