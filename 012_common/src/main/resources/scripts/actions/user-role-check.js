/*
 * Form action "check-user-role-action" (UserRoleCheckerAction): sets targetVariable to whether the
 * user named by userName holds the role roleId in the form's process (searchInPackage: any role of
 * that id in the process's package, case ignored). Runs on a click of its button or a change of the
 * variable it is bound to; with no user name the target is false.
 */
function check() {
    if (!params.userName) {
        form.set(params.targetVariable, false);
        return;
    }
    var reply = form.http('GET', '/api/user/has-role', {userName: params.userName, roleId: params.roleId,
        searchInPackage: params.searchInPackage === true, processId: form.processId || ''});
    if (reply.status !== 200) {
        form.message('Nie można sprawdzić roli ' + params.roleId + ': ' + reply.text);
        return;
    }
    form.set(params.targetVariable, reply.json() === true);
}

function onClick() {
    check();
}

function onChange() {
    check();
}
