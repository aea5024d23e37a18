/*
 * Form action "clear-variable-on-change" (ClearVariableOnChange): when the variable it is bound to
 * changes to expectedValue (empty: to no value), the variables are cleared. A cell of a column
 * clears the cells of the same row in the variables of its table; other variables and columns are
 * cleared whole (a column keeps its rows, with empty cells).
 */
function text(value) {
    return value == null ? '' : String(value);
}

function onChange(variable, row) {
    var table = form.tableOf(variable);
    var value = table ? table.get(row, variable) : form.get(variable);
    if (text(value) !== text(params.expectedValue)) {
        return;
    }
    (params.variables || []).forEach(function (id) {
        var own = form.tableOf(id);
        if (table && own && own.id === table.id) {
            own.set(row, id, null);
        } else if (own) {
            form.set(id, form.get(id).map(function () {
                return null;
            }));
        } else {
            form.set(id, null);
        }
    });
}
