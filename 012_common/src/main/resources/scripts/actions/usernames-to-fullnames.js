/*
 * Form action "usernames-to-fullnames-action" (the 012 and 010 UsernamesToFullnamesAction): writes to
 * targetVariable the full names of the logins in the source: sourceVariable when given, else the
 * variable the action is bound to, else targetVariable itself. Several logins in one value are
 * separated by ';'; a column is converted cell by cell, empty cells stay empty. When a login is
 * unknown, failureMessage (or a default text) is shown and the target is left as it was.
 */
function fullNames(logins) {
    if (logins == null || String(logins) === '') {
        return '';
    }
    var reply = form.http('GET', '/api/user/usernames-to-fullnames', {sourceValue: String(logins)});
    if (reply.status !== 200) {
        throw reply.text;
    }
    return reply.text;
}

function convert() {
    var source = params.sourceVariable || (binding !== 'form' && form.has(binding) ? binding : params.targetVariable);
    var value = form.get(source);
    try {
        form.set(params.targetVariable, Array.isArray(value) ? value.map(fullNames) : fullNames(value));
    } catch (failure) {
        form.message(params.failureMessage || ('Nie można zamienić loginów na nazwiska: ' + failure));
    }
}

function onLoad() {
    convert();
}

function onClick() {
    convert();
}

function onChange() {
    convert();
}
