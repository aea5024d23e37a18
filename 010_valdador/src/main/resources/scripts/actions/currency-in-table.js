/*
 * Form action "currency-in-table" (CurrencyInTable): for each row of the table, courseColumn = the
 * rate of the row's currency (currencyColumn: PLN, EUR, USD, GBP) on currencyDate, read from the
 * rate table pm_cust_kursy of database dbName, and resultColumn = function (the amount to convert,
 * evaluated for the row: context variable currentRow) times that rate, rounded to 2 decimals; a
 * row without a currency or rate gets no values. Afterwards variableToSet is set to 0. On form load,
 * on a change and on a row add; with no date the user is told and nothing changes.
 */
function convert() {
    if (!params.currencyDate) {
        form.message('Podaj datę kursu waluty');
        return;
    }
    var reply = form.http('POST', '/api/actions/currency/getall', {}, {dbName: params.dbName, date: String(params.currencyDate).substring(0, 10)});
    if (reply.status !== 200) {
        form.message('Nie można pobrać kursów walut: ' + reply.text);
        return;
    }
    var rates = reply.json().data[0] || {};
    var table = form.tableOf(params.resultColumn);
    for (var row = 0; row < table.size(); row++) {
        var currency = table.get(row, params.currencyColumn);
        var rate = currency == null ? null : rates[String(currency).toUpperCase()];
        var amount = rate ? params['function']({currentRow: row}) : null;
        table.set(row, params.courseColumn, rate || null);
        table.set(row, params.resultColumn, rate && amount != null ? Math.round(Number(amount) * rate * 100) / 100 : null);
    }
    if (params.variableToSet) {
        form.set(params.variableToSet, 0);
    }
}

function onLoad() {
    convert();
}

function onChange(variable) {
    if (variable !== params.courseColumn && variable !== params.resultColumn && variable !== params.variableToSet) {
        convert();
    }
}

function onRowAdd() {
    convert();
}
