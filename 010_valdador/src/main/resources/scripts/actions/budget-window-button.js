/*
 * Form action "budget-window-button" (BudgetWindowButton): adds the button buttonName to the table; it
 * opens the budget window (named by windowName, evaluated for the current row: context variable
 * currentRow) for the row the user is on: the budget's total, consumed, reserved and available
 * amounts of database databaseName for organizational unit ou and year rok; the row's columns ck,
 * rep_line, unit, region (and numer_mer, numer_cer, else the parameters mer and cer; none is
 * empty) pick the budget. With no row chosen, or no budget the unit may use, the user is told.
 */
function onLoad() {
    if (form.tables().indexOf(binding) >= 0) {
        form.addButton(params.buttonName, binding);
    }
}

function onClick(button) {
    if (button !== params.buttonName) {
        return;
    }
    var table = form.tables().indexOf(binding) >= 0 ? form.table(binding) : form.table(form.tables()[0]);
    var row = table.currentRow();
    if (row < 0 || row >= table.size()) {
        form.message('Wybierz wiersz, dla którego pokazać budżet');
        return;
    }
    var reply = form.http('POST', '/api/actions/budget/windowbutton', {}, {selected: [table.row(row)], dbName: params.databaseName,
        ou: params.ou, mer: params.mer || '', cer: params.cer || '', rok: params.rok});
    if (reply.status !== 200 || reply.text === '') {
        form.message('Nie znaleziono budżetu dostępnego dla jednostki ' + params.ou);
        return;
    }
    var amounts = reply.json().data[0];
    form.openWindow(params.windowName ? String(params.windowName({currentRow: row})) : 'Budżet', {total: amounts.total,
        consumed: amounts.skonsumowane, reserved: amounts.zarezerwowane, available: amounts.dostepne});
}
