/*
 * The settings form of the form action "user-data-action" (UserDataAction; its variables are the
 * action's parameters): the action writes dataType to resultVariable and dataTypes to resultVariables
 * paired by position, both pairs together. The user is told of a type without its variable (or a
 * variable without its type), lists of different lengths, no data type at all, no user name and a data
 * type the action does not know (firstname, lastname, email, fullname, number, groupname,
 * positionname, positionsymbol, positionousymbol, superiorUsername, superiorFullname).
 */
var TYPES = ['firstname', 'lastname', 'email', 'fullname', 'number', 'groupname', 'positionname', 'positionsymbol',
    'positionousymbol', 'superiorUsername', 'superiorFullname'];

function list(value) {
    return value == null || value === '' ? [] : Array.isArray(value) ? value : String(value).split(';');
}

function text(id) {
    return form.get(id) == null ? '' : String(form.get(id)).trim();
}

function check() {
    if ((text('dataType') === '') !== (text('resultVariable') === '')) {
        form.message('Typ danych i zmienną wynikową podaje się razem');
    }
    var types = list(form.get('dataTypes'));
    var variables = list(form.get('resultVariables'));
    if (types.length !== variables.length) {
        form.message('Liczba typów danych (' + types.length + ') i zmiennych (' + variables.length + ') musi być równa');
    }
    if (text('dataType') !== '') {
        types = types.concat([text('dataType')]);
    }
    if (types.length === 0) {
        form.message('Podaj typ danych użytkownika');
    }
    types.forEach(function (type) {
        if (TYPES.indexOf(String(type)) < 0) {
            form.message('Nieznany typ danych: ' + type + ' (' + TYPES.join(', ') + ')');
        }
    });
    if (text('username') === '') {
        form.message('Podaj nazwę użytkownika');
    }
}

function onLoad() {
    check();
}

function onChange() {
    check();
}
