/*
 * The function of GroupFunctions for form expressions evaluated in the form:
 * groupBy(aggregateFunctions, rawColumns, concatSeparator, decimalPlaces, groupByColumns) groups
 * the rows of the columns (variables {id, value: [cell, ...]}) by the values of groupByColumns, in
 * the order groups first appear, and gives each group one row of rawColumns, each column
 * aggregated by the function at its position: CONCAT (joined with concatSeparator), SUM, MIN, MAX
 * (numbers, or dates as yyyy-MM-dd), AVG (over all the group's rows, empty ones too; of whole
 * numbers only rounded half up to a whole number, else to decimalPlaces), COUNT (all rows; none for dates), GROUPINGVAL (the
 * first row's value). Gives the table as JSON: {"columns": [ids], "data": [{id: value}, ...]}.
 */
var DATE = /^\d{4}-\d{2}-\d{2}$/;

function present(values) {
    return values.filter(function (value) {
        return value != null;
    });
}

function exact(number) {
    return Number(number.toFixed(10));
}

function aggregate(name, values, separator, decimalPlaces) {
    var known = present(values);
    switch (name) {
        case 'CONCAT':
            return values.join(separator == null ? '' : separator);
        case 'SUM':
            return values.length === 0 || values[0] == null ? null : exact(values.reduce(function (sum, value) {
                return sum + Number(value);
            }, 0));
        case 'MIN':
        case 'MAX':
            if (known.length === 0) {
                return null;
            }
            return known.reduce(function (best, value) {
                return (name === 'MIN' ? value < best : value > best) ? value : best;
            });
        case 'AVG':
            if (known.length === 0) {
                return null;
            }
            var average = known.reduce(function (sum, value) {
                return sum + Number(value);
            }, 0) / values.length;
            var whole = known.every(function (value) {
                return Math.floor(value) === Number(value);
            });
            var places = whole ? 0 : parseInt(decimalPlaces, 10);
            return Math.round(exact(average * Math.pow(10, places))) / Math.pow(10, places);
        case 'COUNT':
            return known.length === 0 || DATE.test(String(known[0])) ? null : values.length;
        case 'GROUPINGVAL':
            return values[0];
        default:
            throw 'Aggregate function not found: ' + name;
    }
}

function groupBy(aggregateFunctions, rawColumns, concatSeparator, decimalPlaces, groupByColumns) {
    var rows = rawColumns.length === 0 ? 0 : (rawColumns[0].value || []).length;
    var groups = [];
    var byKey = {};
    for (var row = 0; row < rows; row++) {
        var key = JSON.stringify((groupByColumns || []).map(function (column) {
            return (column.value || [])[row];
        }));
        if (!byKey.hasOwnProperty(key)) {
            byKey[key] = [];
            groups.push(byKey[key]);
        }
        byKey[key].push(row);
    }
    return JSON.stringify({
        columns: rawColumns.map(function (column) {
            return column.id;
        }),
        data: groups.map(function (group) {
            var record = {};
            rawColumns.forEach(function (column, i) {
                record[column.id] = aggregate(aggregateFunctions[i], group.map(function (row) {
                    var value = (column.value || [])[row];
                    return value === undefined ? null : value;
                }), concatSeparator, decimalPlaces);
            });
            return record;
        })
    });
}
