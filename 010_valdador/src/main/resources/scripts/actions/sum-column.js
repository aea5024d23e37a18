/*
 * Form action "sum-column" (SumColumn, 010 and 013): variable = the sum of column over the rows,
 * rounded to 2 decimals (empty cells and text count as 0; ',' is read as a decimal point). On form
 * load, on a change and on a row add.
 */
function sum() {
    var total = form.get(params.column).reduce(function (sum, value) {
        var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
        return sum + (isNaN(parsed) ? 0 : parsed);
    }, 0);
    form.set(params.variable, Math.round(total * 100) / 100);
}

function onLoad() {
    sum();
}

function onChange() {
    sum();
}

function onRowAdd() {
    sum();
}
