/*
 * Form action "user-data-action" (UserDataAction): writes data of the user named by username to
 * variables: dataType to resultVariable, and dataTypes to resultVariables paired by position. Data
 * types: firstname, lastname, email, fullname, number, groupname, positionname, positionsymbol,
 * positionousymbol, superiorUsername, superiorFullname; items with several values (groups,
 * positions, superiors) are joined with ';', or one a row in a column. Runs on form load, a click of
 * its button or a change of the user-name variable; with no user name the results are cleared.
 */
function pairs() {
    var types = (params.dataTypes || []).slice();
    var variables = (params.resultVariables || []).slice();
    if (params.dataType && params.resultVariable) {
        types.push(params.dataType);
        variables.push(params.resultVariable);
    }
    if (types.length !== variables.length) {
        form.message('Liczba typów danych (' + types.length + ') i zmiennych (' + variables.length + ') musi być równa');
        return null;
    }
    return {types: types, variables: variables};
}

function fill() {
    var wanted = pairs();
    if (wanted == null || wanted.types.length === 0) {
        return;
    }
    var data = {};
    if (params.username) {
        var reply = form.http('GET', '/api/user/user-data', {username: params.username, 'dataTypes[]': wanted.types});
        if (reply.status !== 200) {
            form.message('Nie można pobrać danych użytkownika ' + params.username + ': ' + reply.text);
            return;
        }
        data = reply.json();
    }
    wanted.types.forEach(function (type, i) {
        var value = data[type] == null ? null : String(data[type]);
        var variable = wanted.variables[i];
        form.set(variable, form.tableOf(variable) ? (value ? value.split(';') : []) : value);
    });
}

function onLoad() {
    fill();
}

function onClick() {
    fill();
}

function onChange() {
    fill();
}
