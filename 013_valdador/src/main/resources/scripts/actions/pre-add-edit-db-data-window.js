/*
 * Form action "pre-add-edit-db-data-window" (013 AddEditDBDataWindow, deprecated): its button saves
 * the form's data in database dbName through the stored queries queryName_EXIST, _EQUAL, _INSERT and
 * _UPDATE. When _EXIST (existQueryParams) finds no record, the window windowName asks addQuestion
 * and its button addButtonText runs _INSERT (addQueryParams); when the record exists but _EQUAL
 * (equalQueryParams) finds it different, updateQuestion and updateButtonText run _UPDATE
 * (updateQueryParams); an equal record needs nothing. forwardButtonText goes on without saving,
 * cancelButtonText (or closing the window) goes back to the form. Each parameter is a value, "@id"
 * being the form variable id, of the type at the same place in the ...Types list (string, integer,
 * float; default string).
 */
function values(items, types) {
    return (items || []).map(function (item, i) {
        var value = String(item).charAt(0) === '@' ? form.get(String(item).substring(1)) : item;
        var type = (types || [])[i] || 'string';
        return type === 'integer' || type === 'float' ? Number(value) : (value == null ? '' : String(value));
    });
}

function found(suffix, items, types) {
    var typed = values(items, types).map(function (value, i) {
        return "'" + value + "' " + ((types || [])[i] || 'string');
    });
    var reply = form.http('GET', '/api/actions/data/get', {database: params.dbName, queryTable: '', queryName: params.queryName + suffix,
        'queryParams[]': typed});
    if (reply.status !== 200) {
        throw 'zapytanie ' + params.queryName + suffix + ': ' + reply.text;
    }
    return reply.json().length > 0;
}

function ask(question, button, suffix, items, types) {
    var answer = form.openWindow(params.windowName, {question: question,
        buttons: [button, params.forwardButtonText, params.cancelButtonText]});
    if (answer !== button && !(answer && answer.button === button)) {
        return;
    }
    var reply = form.http('POST', '/api/actions/data/execute', {}, {dbName: params.dbName, queryId: params.queryName + suffix,
        queryParams: values(items, types)});
    if (reply.status !== 200) {
        form.message('Nie udało się zapisać danych: ' + reply.text);
    }
}

function onClick() {
    try {
        if (!found('_EXIST', params.existQueryParams, params.existQueryParamsTypes)) {
            ask(params.addQuestion, params.addButtonText, '_INSERT', params.addQueryParams, params.addQueryParamsTypes);
        } else if (!found('_EQUAL', params.equalQueryParams, params.equalQueryParamsTypes)) {
            ask(params.updateQuestion, params.updateButtonText, '_UPDATE', params.updateQueryParams, params.updateQueryParamsTypes);
        }
    } catch (failure) {
        form.message('Nie można sprawdzić danych w bazie: ' + failure);
    }
}
