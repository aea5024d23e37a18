/*
 * Form action "existing-user-action" (CheckIfUserExistsAction): writes userExistsStatus to
 * targetVariable when the user named by userName exists (only active users count when onlyActive),
 * else userDoesNotExistStatus. Runs on a click of its button or when the user-name variable changes;
 * with no user name the target is cleared.
 */
function check() {
    if (!params.userName) {
        form.set(params.targetVariable, null);
        return;
    }
    var reply = form.http('GET', '/api/user/user-exists', {userName: params.userName, onlyActive: params.onlyActive === true});
    if (reply.status !== 200) {
        form.message('Nie można sprawdzić użytkownika ' + params.userName + ': ' + reply.text);
        return;
    }
    form.set(params.targetVariable, reply.json() ? params.userExistsStatus : params.userDoesNotExistStatus);
}

function onClick() {
    check();
}

function onChange() {
    check();
}
