/*
 * Form action "merge-rows-extended" (MergeRowsExtended, 010 and 013): as merge-rows, rows with equal
 * values in variablesToCheck become one row of the table of placeToCopyTo (rebuilt each time), with
 * variablesToCopy copied to placeToCopyTo, the sum of variablesToSum in placeWhereSumsGoes (one sum
 * column goes to every place) and variablesToConcat joined with ', ' in placeWhereConcatGo (013). A
 * group is merged only where function holds for its sum (context variable mergedSum); otherwise its
 * rows are copied one by one. On a click of buttonName (added to the table); without buttonName on
 * every change and row add, and on form load when initialization (013) or without a button.
 */
function number(value) {
    var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
    return isNaN(parsed) ? 0 : parsed;
}

function list(value) {
    return value == null ? [] : Array.isArray(value) ? value : [value];
}

function merged(rows) {
    var result = {};
    params.variablesToCopy.forEach(function (column, i) {
        result[params.placeToCopyTo[i]] = rows[0][column];
    });
    var sums = list(params.variablesToSum).map(function (column) {
        return Math.round(rows.reduce(function (sum, row) {
            return sum + number(row[column]);
        }, 0) * 100) / 100;
    });
    list(params.placeWhereSumsGoes).forEach(function (column, i) {
        result[column] = sums.length === 1 ? sums[0] : sums[i];
    });
    list(params.placeWhereConcatGo).forEach(function (column, i) {
        result[column] = rows.map(function (row) {
            return row[params.variablesToConcat[i]];
        }).filter(function (value) {
            return value != null && value !== '';
        }).join(', ');
    });
    return {row: result, sum: sums.length > 0 ? sums[0] : 0};
}

function merge() {
    if (list(params.variablesToCopy).length !== list(params.placeToCopyTo).length) {
        form.message('Kolumny źródłowe i docelowe scalania muszą mieć równą liczbę pozycji');
        return;
    }
    var groups = [];
    var byKey = {};
    form.tableOf(params.variablesToCheck[0]).rows().forEach(function (row) {
        var key = JSON.stringify(params.variablesToCheck.map(function (column) {
            return row[column] == null ? '' : String(row[column]);
        }));
        if (!byKey[key]) {
            byKey[key] = [];
            groups.push(byKey[key]);
        }
        byKey[key].push(row);
    });
    var target = form.tableOf(params.placeToCopyTo[0]);
    target.clear();
    groups.forEach(function (rows) {
        var group = merged(rows);
        if (!params['function'] || params['function']({mergedSum: group.sum})) {
            target.addRow(group.row);
        } else {
            rows.forEach(function (row) {
                target.addRow(merged([row]).row);
            });
        }
    });
}

function onLoad() {
    if (params.buttonName) {
        form.addButton(params.buttonName, form.tableOf(params.variablesToCheck[0]).id);
    }
    if (!params.buttonName || params.initialization === true) {
        merge();
    }
}

function onClick(button) {
    if (button === params.buttonName) {
        merge();
    }
}

function onChange() {
    if (!params.buttonName) {
        merge();
    }
}

function onRowAdd() {
    if (!params.buttonName) {
        merge();
    }
}
