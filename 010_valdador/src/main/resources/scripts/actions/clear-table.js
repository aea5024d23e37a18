/*
 * Form action "clear-table" (ClearTable): the table it is bound to is emptied (all its rows removed)
 * when the form loads.
 */
function onLoad() {
    if (form.tables().indexOf(binding) < 0) {
        form.message('Akcja czyszczenia tabeli musi być przypisana do tabeli');
        return;
    }
    form.table(binding).clear();
}
