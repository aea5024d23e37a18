/*
 * The functions of GeneralFunctions for form expressions evaluated in the form: currentYear(), and
 * set operations on arrays (of text, numbers or dates; dates compare by day) that keep the order of
 * first appearance and drop repeats: intersect(a, b) (the items of a also in b), except(a, b) (the
 * items of a not in b), union(a, b), symmetricDifference(a, b) (except(a, b) then except(b, a)),
 * distinct(a); unionAll(a, b) joins a and b keeping repeats.
 */
function currentYear() {
    return new Date().getFullYear();
}

function keyOf(item) {
    return item instanceof Date ? 'd' + item.toISOString().substring(0, 10) : typeof item + String(item);
}

function distinct(array) {
    var seen = {};
    return (array || []).filter(function (item) {
        var key = keyOf(item);
        return seen.hasOwnProperty(key) ? false : (seen[key] = true);
    });
}

function contains(array, item) {
    return (array || []).some(function (other) {
        return keyOf(other) === keyOf(item);
    });
}

function intersect(array1, array2) {
    return distinct(array1).filter(function (item) {
        return contains(array2, item);
    });
}

function except(array1, array2) {
    return distinct(array1).filter(function (item) {
        return !contains(array2, item);
    });
}

function union(array1, array2) {
    return distinct((array1 || []).concat(array2 || []));
}

function symmetricDifference(array1, array2) {
    return distinct(except(array1, array2).concat(except(array2, array1)));
}

function unionAll(array1, array2) {
    return (array1 || []).concat(array2 || []);
}
