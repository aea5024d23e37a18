/*
 * Form action "delete-selected" (DeleteSelected, 010 and 013): adds the button buttonName to the
 * table; it removes the rows whose cell in column equals value (e.g. a checked check box: true).
 * With message (013) the user is asked first (messageText). When no row is marked the user is told.
 */
function onLoad() {
    form.addButton(params.buttonName, form.tableOf(params.column).id);
}

function onClick(button) {
    if (button !== params.buttonName) {
        return;
    }
    var table = form.tableOf(params.column);
    var marked = [];
    for (var row = 0; row < table.size(); row++) {
        if (String(table.get(row, params.column)) === String(params.value)) {
            marked.push(row);
        }
    }
    if (marked.length === 0) {
        form.message('Nie zaznaczono wierszy do usunięcia');
        return;
    }
    if (params.message === true && !form.confirm(params.messageText || 'Usunąć zaznaczone wiersze (' + marked.length + ')?')) {
        return;
    }
    for (var i = marked.length - 1; i >= 0; i--) {
        table.removeRow(marked[i]);
    }
}
