/*
 * Form action "exchange-rate-action" (ExchangeRate): writes to the variable it is bound to the rate
 * of currency on date (yyyy-MM-dd), read from the rate table pm_cust_kursy of the platform database
 * (the latest rates valid up to that day); PLN is 1. Runs on form load and on a change; with no
 * currency or date the variable is cleared, an unknown currency is reported.
 */
var DATABASE = 'main'; // the platform database's alias (dbexplorer.properties)

function rate() {
    if (!form.has(binding)) {
        form.message('Akcja kursu waluty musi być przypisana do zmiennej');
        return;
    }
    if (!params.currency || !params.date) {
        form.set(binding, null);
        return;
    }
    var reply = form.http('POST', '/api/actions/currency/getall', {}, {dbName: DATABASE, date: String(params.date).substring(0, 10)});
    if (reply.status !== 200) {
        form.message('Nie można pobrać kursów walut: ' + reply.text);
        return;
    }
    var rates = reply.json().data[0] || {};
    var value = rates[String(params.currency).toUpperCase()];
    if (!value) {
        form.message('Brak kursu waluty ' + params.currency + ' na dzień ' + params.date);
        form.set(binding, null);
        return;
    }
    form.set(binding, value);
}

function onLoad() {
    rate();
}

function onChange() {
    rate();
}
