/*
 * Form action "calculate-columns" (CalculateColumns): for each row, resultColumn = the columns combined
 * by calcType: sum (+), difference (-: the first minus the others), product (*) or quotient (/: the
 * first divided by the others; by zero gives no value), rounded to 2 decimals; empty cells count as
 * 0. Cells of the setToZero columns that are empty are set to 0. Runs on a click of its button, on
 * form load when initialize, on a row add and on a change of one of afterColumnsChange (default:
 * the columns). An unknown calcType is reported.
 */
var OPERATIONS = {
    '+': function (a, b) { return a + b; }, sum: function (a, b) { return a + b; },
    '-': function (a, b) { return a - b; }, difference: function (a, b) { return a - b; },
    '*': function (a, b) { return a * b; }, product: function (a, b) { return a * b; },
    '/': function (a, b) { return b === 0 ? NaN : a / b; }, quotient: function (a, b) { return b === 0 ? NaN : a / b; }
};

function number(value) {
    var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
    return isNaN(parsed) ? 0 : parsed;
}

function calculate() {
    var operation = OPERATIONS[String(params.calcType).toLowerCase()];
    if (!operation) {
        form.message('Nieznany rodzaj obliczenia: ' + params.calcType);
        return;
    }
    var table = form.tableOf(params.resultColumn);
    for (var row = 0; row < table.size(); row++) {
        (params.setToZero || []).forEach(function (column) {
            if (table.get(row, column) == null || table.get(row, column) === '') {
                table.set(row, column, 0);
            }
        });
        var result = number(table.get(row, params.columns[0]));
        for (var i = 1; i < params.columns.length; i++) {
            result = operation(result, number(table.get(row, params.columns[i])));
        }
        table.set(row, params.resultColumn, isNaN(result) ? null : Math.round(result * 100) / 100);
    }
}

function onClick() {
    calculate();
}

function onLoad() {
    if (params.initialize === true) {
        calculate();
    }
}

function onRowAdd() {
    calculate();
}

function onChange(variable) {
    var watched = params.afterColumnsChange && params.afterColumnsChange.length > 0 ? params.afterColumnsChange : params.columns;
    if (watched.indexOf(variable) >= 0) {
        calculate();
    }
}
