/*
 * Form action "clear-without-init" (ClearWithoutInit): clears the variables when the variable it is
 * bound to changes or its button is clicked, but not when the form loads, so values the form opens
 * with are kept. A column keeps its rows, with empty cells.
 */
function clear() {
    (params.variables || []).forEach(function (id) {
        form.set(id, form.tableOf(id) ? form.get(id).map(function () {
            return null;
        }) : null);
    });
}

function onChange() {
    clear();
}

function onClick() {
    clear();
}
