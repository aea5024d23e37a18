/*
 * Form action "merge-with-row-add" (MergeWithRowAdd): the button buttonName (added to the table)
 * moves the table's rows into the table tableId: rows with equal values in variablesToCheck go
 * to one row there, found by the same values in the matching placeToCopyTo columns or else added
 * (variablesToCopy copied to placeToCopyTo); the group's sum of variablesToSum (context variable
 * mergedSum) is added to each placeWhereSumsGoes column of that row. The moved rows are removed, so
 * a second click adds nothing twice.
 */
function number(value) {
    var parsed = Number(String(value == null ? '' : value).replace(',', '.'));
    return isNaN(parsed) ? 0 : parsed;
}

function onLoad() {
    form.addButton(params.buttonName, form.tableOf(params.variablesToCheck[0]).id);
}

function onClick(button) {
    if (button !== params.buttonName) {
        return;
    }
    if (form.tables().indexOf(params.tableId) < 0) {
        form.message('Brak tabeli ' + params.tableId);
        return;
    }
    var source = form.tableOf(params.variablesToCheck[0]);
    var target = form.table(params.tableId);
    var places = params.variablesToCheck.map(function (column) {
        return params.placeToCopyTo[params.variablesToCopy.indexOf(column)];
    });
    source.rows().forEach(function (row) {
        var found = -1;
        for (var i = 0; i < target.size() && found < 0; i++) {
            var same = true;
            params.variablesToCheck.forEach(function (column, k) {
                same = same && String(row[column] == null ? '' : row[column]) === String(target.get(i, places[k]) == null ? '' : target.get(i, places[k]));
            });
            found = same ? i : -1;
        }
        if (found < 0) {
            var values = {};
            params.variablesToCopy.forEach(function (column, k) {
                values[params.placeToCopyTo[k]] = row[column];
            });
            (params.placeWhereSumsGoes || []).forEach(function (column) {
                values[column] = 0;
            });
            found = target.addRow(values);
        }
        if (params.variablesToSum) {
            (params.placeWhereSumsGoes || []).forEach(function (column) {
                target.set(found, column, Math.round((number(target.get(found, column)) + number(row[params.variablesToSum])) * 100) / 100);
            });
        }
    });
    source.clear();
}
