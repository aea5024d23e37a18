/*
 * Form action "set-variables-new" (013 SetVariablesNew, deprecated): sets variables to values, paired
 * by position; a value "#id" is the current value of form variable id, 'true'/'false' become yes/no
 * and numbers numbers. On a click of its button; on form load when initiation is set; again on a
 * change of another variable while whileChange; with noInit a variable that already has a value
 * keeps it. Variables and values of different lengths are reported and nothing is set.
 */
function typed(text) {
    if (text.charAt(0) === '#' && form.has(text.substring(1))) {
        return form.get(text.substring(1));
    }
    if (text === 'true' || text === 'false') {
        return text === 'true';
    }
    return /^-?(0|[1-9]\d*)(\.\d+)?$/.test(text) ? Number(text) : text;
}

function setAll(changed) {
    var variables = params.variables || [];
    var values = params.values || [];
    if (variables.length !== values.length) {
        form.message('Liczba zmiennych (' + variables.length + ') i wartości (' + values.length + ') musi być równa');
        return;
    }
    variables.forEach(function (id, i) {
        var current = form.get(id);
        if (id === changed || (params.noInit === true && current != null && current !== '')) {
            return;
        }
        form.set(id, typed(values[i]));
    });
}

function onClick() {
    setAll(null);
}

function onLoad() {
    if (params.initiation === true) {
        setAll(null);
    }
}

function onChange(variable) {
    if (params.whileChange !== false) {
        setAll(variable);
    }
}
