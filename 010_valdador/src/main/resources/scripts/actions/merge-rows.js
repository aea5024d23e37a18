/*
 * Form action "merge-rows" (MergeRows, 010 and 013): rows of the table with equal values in
 * variablesToCheck are merged into one row of the table of placeToCopyTo (the same table or
 * another, rebuilt each time): variablesToCopy go to placeToCopyTo (from the group's first row),
 * the sums of variablesToSum to placeWhereSumsGoes and the values of variablesToConcat, joined with
 * ', ', to placeWhereConcatGo, each paired by position. On a click of the button buttonName, which
 * is added to the table; without buttonName on every change, row add and form load. Pairs of
 * different lengths are reported.
 */
function number(value) {
    var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
    return isNaN(parsed) ? 0 : parsed;
}

function paired(from, to) {
    return (from || []).length === (to || []).length;
}

function merge() {
    if (!paired(params.variablesToCopy, params.placeToCopyTo) || !paired(params.variablesToSum, params.placeWhereSumsGoes)
            || !paired(params.variablesToConcat, params.placeWhereConcatGo)) {
        form.message('Kolumny źródłowe i docelowe scalania muszą mieć równą liczbę pozycji');
        return;
    }
    var source = form.tableOf(params.variablesToCheck[0]);
    var groups = [];
    var byKey = {};
    source.rows().forEach(function (row) {
        var key = JSON.stringify(params.variablesToCheck.map(function (column) {
            return row[column] == null ? '' : String(row[column]);
        }));
        if (!byKey[key]) {
            byKey[key] = {};
            groups.push(byKey[key]);
            params.variablesToCopy.forEach(function (column, i) {
                byKey[key][params.placeToCopyTo[i]] = row[column];
            });
            (params.placeWhereSumsGoes || []).forEach(function (column) {
                byKey[key][column] = 0;
            });
            (params.placeWhereConcatGo || []).forEach(function (column) {
                byKey[key][column] = [];
            });
        }
        (params.variablesToSum || []).forEach(function (column, i) {
            byKey[key][params.placeWhereSumsGoes[i]] = Math.round((byKey[key][params.placeWhereSumsGoes[i]] + number(row[column])) * 100) / 100;
        });
        (params.variablesToConcat || []).forEach(function (column, i) {
            if (row[column] != null && row[column] !== '') {
                byKey[key][params.placeWhereConcatGo[i]].push(row[column]);
            }
        });
    });
    var target = form.tableOf(params.placeToCopyTo[0]);
    target.clear();
    groups.forEach(function (group) {
        (params.placeWhereConcatGo || []).forEach(function (column) {
            group[column] = group[column].join(', ');
        });
        target.addRow(group);
    });
}

function onLoad() {
    if (params.buttonName) {
        form.addButton(params.buttonName, form.tableOf(params.variablesToCheck[0]).id);
    } else {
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
