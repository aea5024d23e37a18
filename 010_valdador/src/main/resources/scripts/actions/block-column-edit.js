/*
 * Form action "block-column-edit" (BlockColumnEdit, 010 and 013): the columns cannot be edited; set
 * on form load and again on a row add.
 */
function block() {
    (params.columns || []).forEach(function (column) {
        form.setEditable(column, false);
    });
}

function onLoad() {
    block();
}

function onRowAdd() {
    block();
}
