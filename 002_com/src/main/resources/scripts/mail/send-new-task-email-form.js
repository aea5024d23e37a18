/*
 * The settings form of the scheduled task "send-new-task-email-task" (SendEmailTask; its variables
 * are the task's parameters): with is_superior the superiors are notified and only_own_task does
 * not count, so it is blocked and cleared; with neither the user is told that nobody would be
 * notified. No task names means all tasks ("*"). The user is told when the subject or the e-mail
 * template is missing.
 */
function flag(id) {
    return form.get(id) === true || form.get(id) === 'true';
}

function check() {
    if (flag('is_superior')) {
        form.set('only_own_task', false);
        form.setEditable('only_own_task', false);
    } else {
        form.setEditable('only_own_task', true);
        if (!flag('only_own_task')) {
            form.message('Nikt nie dostanie powiadomienia: zaznacz przełożonych albo wykonawców zadań');
        }
    }
    var names = form.get('task_names');
    if (names == null || names === '' || (Array.isArray(names) && names.length === 0)) {
        form.set('task_names', Array.isArray(names) ? ['*'] : '*');
    }
    ['subject', 'email_template'].forEach(function (id) {
        if (form.get(id) == null || String(form.get(id)).trim() === '') {
            form.message('Podaj ' + (id === 'subject' ? 'temat wiadomości' : 'ścieżkę szablonu wiadomości'));
        }
    });
}

function onLoad() {
    check();
}

function onChange() {
    check();
}
