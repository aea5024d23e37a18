/*
 * Form action "substituted-users-action" (SubstitutedUsersDataAction): fills the optional target
 * variables with the logins, positions, e-mails and superiors of the users whom userName
 * substitutes. A column gets one user a row; any other variable the values joined with ';'. Runs on
 * form load, a click of its button or a change of the user-name variable; with no user name the
 * targets are cleared.
 */
var TARGETS = {targetUsername: 'usernames', targetPosition: 'positions', targetEmail: 'emails', targetSuperior: 'superiors'};

function put(variable, values) {
    if (variable) {
        form.set(variable, form.tableOf(variable) ? values : values.join(';'));
    }
}

function fill() {
    var data = {usernames: [], positions: [], emails: [], superiors: []};
    if (params.userName) {
        var reply = form.http('GET', '/api/user/get-substitute', {userName: params.userName});
        if (reply.status !== 200) {
            form.message('Nie można pobrać danych zastępowanych użytkowników: ' + reply.text);
            return;
        }
        data = reply.json();
    }
    for (var target in TARGETS) {
        put(params[target], (data[TARGETS[target]] || []).map(function (value) {
            return value == null ? '' : value;
        }));
    }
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
