/*
 * Form action "pre-edition-variables" (013 EditionVariables, deprecated): lets the user edit the
 * variables (enableEdit) or blocks them; with contextCondition only where it holds and the opposite
 * elsewhere, row by row on a table (context variable currentRow). Without variables it acts on the
 * table or variable it is bound to. Applied on form load and, unless onlyInit, again on a change
 * and on a row add.
 */
function targets() {
    if (params.variables && params.variables.length > 0) {
        return params.variables;
    }
    if (form.tables().indexOf(binding) >= 0) {
        return form.table(binding).columns;
    }
    return form.has(binding) ? [binding] : [];
}

function apply() {
    var enable = params.enableEdit === true;
    targets().forEach(function (id) {
        var table = form.tableOf(id);
        if (table && params.contextCondition) {
            for (var row = 0; row < table.size(); row++) {
                form.setEditable(id, params.contextCondition({currentRow: row}) ? enable : !enable, row);
            }
        } else {
            form.setEditable(id, !params.contextCondition || params.contextCondition({}) ? enable : !enable);
        }
    });
}

function onLoad() {
    apply();
}

function onChange() {
    if (params.onlyInit !== true) {
        apply();
    }
}

function onRowAdd() {
    if (params.onlyInit !== true) {
        apply();
    }
}
