/*
 * Form action "fill-decree" (FillDecree): adds the button buttonName to the decree table; it fills
 * every row's credit columns (crColumns) with crValues and debit columns (drColumns) with drValues,
 * paired by position (numbers become numbers). Columns and values of different lengths are
 * reported and nothing is filled.
 */
function typed(text) {
    return /^-?(0|[1-9]\d*)(\.\d+)?$/.test(text) ? Number(text) : text;
}

function onLoad() {
    var column = (params.crColumns || []).concat(params.drColumns || [])[0];
    if (column && form.tableOf(column)) {
        form.addButton(params.buttonName, form.tableOf(column).id);
    }
}

function onClick(button) {
    if (button !== params.buttonName) {
        return;
    }
    var columns = (params.crColumns || []).concat(params.drColumns || []);
    var values = (params.crValues || []).concat(params.drValues || []);
    if ((params.crColumns || []).length !== (params.crValues || []).length || (params.drColumns || []).length !== (params.drValues || []).length) {
        form.message('Kolumny Ma/Winien i ich wartości muszą mieć równą liczbę pozycji');
        return;
    }
    columns.forEach(function (column, i) {
        var table = form.tableOf(column);
        for (var row = 0; row < table.size(); row++) {
            table.set(row, column, typed(values[i]));
        }
    });
}
