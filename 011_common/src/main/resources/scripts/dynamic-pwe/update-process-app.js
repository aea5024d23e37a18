/*
 * The settings form of the application "cuf.common.general.applications.UpdateProcessApp" (its
 * variables are the application's parameters): acceptButtonId shows only for the mode
 * ACCEPT_ACTIVITY, activityDefId not for UPDATE_PROCESS (which ignores it), customUserCommentValue
 * only when customUserCommentType is not NONE. The user is told what would stop the application: no
 * processDefId, a mode other than ACCEPT_ACTIVITY, CANCEL_ACTIVITY, UPDATE_ACTIVITY or
 * UPDATE_PROCESS, filter variables and values or variables and values to set of different lengths, a
 * comment type other than NONE, SINGULAR or MULTIPLE, a comment owner other than USER or ADMIN (empty
 * ones take their defaults).
 */
function list(value) {
    return value == null || value === '' ? [] : Array.isArray(value) ? value : String(value).split(';');
}

function text(id) {
    return form.get(id) == null ? '' : String(form.get(id));
}

function show(id, visible) {
    if (form.has(id)) {
        form.setVisible(id, visible);
    }
}

function check() {
    var mode = text('updateMode');
    show('acceptButtonId', mode === 'ACCEPT_ACTIVITY');
    show('activityDefId', mode !== 'UPDATE_PROCESS');
    show('customUserCommentValue', text('customUserCommentType') !== 'NONE');
    if (text('processDefId').trim() === '') {
        form.message('Podaj definicję procesu');
    }
    if (['ACCEPT_ACTIVITY', 'CANCEL_ACTIVITY', 'UPDATE_ACTIVITY', 'UPDATE_PROCESS'].indexOf(mode) < 0) {
        form.message('Tryb: ACCEPT_ACTIVITY, CANCEL_ACTIVITY, UPDATE_ACTIVITY albo UPDATE_PROCESS');
    }
    if (list(form.get('variablesFilter')).length !== list(form.get('valuesFilter')).length) {
        form.message('Każda zmienna filtra potrzebuje wartości');
    }
    if (list(form.get('variablesToSet')).length !== list(form.get('valuesToSet')).length) {
        form.message('Zmiennych (' + list(form.get('variablesToSet')).length + ') i wartości do ustawienia ('
            + list(form.get('valuesToSet')).length + ') musi być tyle samo');
    }
    ['archivedDataModificationCommentType', 'customUserCommentType'].forEach(function (id) {
        if (['', 'NONE', 'SINGULAR', 'MULTIPLE'].indexOf(text(id)) < 0) {
            form.message('Rodzaj komentarza: NONE, SINGULAR albo MULTIPLE');
        }
    });
    if (['', 'USER', 'ADMIN'].indexOf(text('commentOwner')) < 0) {
        form.message('Autor komentarza: USER albo ADMIN');
    }
}

function onLoad() {
    check();
}

function onChange() {
    check();
}
