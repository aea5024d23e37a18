/*
 * Callback of the validator "add-edit-data-validator" (AddEditDataValidator): the record of the form
 * is missing from the database (or differs from it), so the window the validator built (data:
 * windowName, question, mainButtonName, forwardButtonName, cancelButtonName) asks the user. Its main
 * button runs the stored query data.query (queryName_INSERT or _UPDATE) in database data.dbName with
 * data.queryParams (a number where the type at the same place in data.queryParamsTypes is integer
 * or float, else text) through the route /api/actions/datafromdb/execute, and the acceptance goes
 * on; the forward button goes on without saving; the cancel button or closing the window goes back
 * to the form, the acceptance blocked. A query that fails is told to the user and blocks it.
 */
function onCallback(data) {
    var answer = form.openWindow(data.windowName, {question: data.question,
        buttons: [data.mainButtonName, data.forwardButtonName, data.cancelButtonName]});
    var button = answer && answer.button !== undefined ? answer.button : answer;
    if (button === data.forwardButtonName) {
        return true;
    }
    if (button !== data.mainButtonName) {
        return false;
    }
    var values = (data.queryParams || []).map(function (value, i) {
        var type = (data.queryParamsTypes || [])[i] || 'string';
        return type === 'integer' || type === 'float' ? Number(value) : value;
    });
    var reply = form.http('POST', '/api/actions/datafromdb/execute', {}, {dbName: data.dbName, queryId: data.query,
        queryParams: values});
    if (reply.status !== 200) {
        form.message('Nie udało się zapisać danych: ' + reply.text);
        return false;
    }
    return true;
}
