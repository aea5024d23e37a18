/*
 * Form action "columns-product" (ColumnsProduct): for each row, resultColumn = the product of the
 * columns, rounded to 2 decimals (a row with an empty cell gets no value). On form load, on a row
 * add and on a change of one of afterColumnsChange (default: the columns).
 */
function calculate() {
    var table = form.tableOf(params.resultColumn);
    for (var row = 0; row < table.size(); row++) {
        var product = 1;
        params.columns.forEach(function (column) {
            var value = table.get(row, column);
            product = value == null || value === '' ? NaN : product * Number(String(value).replace(',', '.'));
        });
        table.set(row, params.resultColumn, isNaN(product) ? null : Math.round(product * 100) / 100);
    }
}

function onLoad() {
    calculate();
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
