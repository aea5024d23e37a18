/*
 * Form action "numbering-column" (NumberingColumn, 010 and 013): numberColumn holds the row numbers
 * 1, 2, ...; renumbered when a row is added and, with onInit, when the form loads.
 */
function number() {
    var table = form.tableOf(params.numberColumn);
    for (var row = 0; row < table.size(); row++) {
        table.set(row, params.numberColumn, row + 1);
    }
}

function onRowAdd() {
    number();
}

function onLoad() {
    if (params.onInit === true) {
        number();
    }
}
