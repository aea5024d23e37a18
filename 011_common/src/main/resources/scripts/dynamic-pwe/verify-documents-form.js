/*
 * The settings form of the validator "verify-documents" (VerifyDocuments; its variables are the
 * validator's parameters): the confirmation window's settings (messageWindowTitle, acceptButtonName,
 * cancelButtonName, messageIconType) show only with confirmation. Each condition takes the entries at
 * the same place of documentClassName, documentCount, conditionType and fileNameRegExp, so the file
 * names are filled with empty ones (any file) up to the number of classes. The user is told what would
 * stop the validator: no document class, counts or condition types not one per class, a count that is
 * no whole number, a condition type other than =, !=, <, <=, >, >=, a mode other than process,
 * activity or stage, an operator other than AND or OR, an icon other than QUESTION, INFO, WARNING or
 * ERROR.
 */
function list(value) {
    return value == null || value === '' ? [] : Array.isArray(value) ? value : String(value).split(';');
}

function text(id) {
    return form.get(id) == null ? '' : String(form.get(id));
}

function check() {
    var confirmation = form.get('confirmation') === true || form.get('confirmation') === 'true';
    ['messageWindowTitle', 'acceptButtonName', 'cancelButtonName', 'messageIconType'].forEach(function (id) {
        if (form.has(id)) {
            form.setVisible(id, confirmation);
        }
    });
    var classes = list(form.get('documentClassName'));
    var fileNames = list(form.get('fileNameRegExp'));
    if (fileNames.length < classes.length) {
        while (fileNames.length < classes.length) {
            fileNames.push('');
        }
        form.set('fileNameRegExp', Array.isArray(form.get('fileNameRegExp')) ? fileNames : fileNames.join(';'));
    }
    if (classes.length === 0 || classes.some(function (name) { return String(name).trim() === ''; })) {
        form.message('Podaj klasy dokumentów');
    }
    var counts = list(form.get('documentCount'));
    var conditions = list(form.get('conditionType'));
    if (counts.length !== classes.length || conditions.length !== classes.length) {
        form.message('Każda klasa dokumentów potrzebuje liczby dokumentów i warunku');
    }
    if (counts.some(function (count) { return !/^\s*-?\d+\s*$/.test(String(count)); })) {
        form.message('Liczba dokumentów musi być liczbą całkowitą');
    }
    if (conditions.some(function (condition) { return ['=', '!=', '<', '<=', '>', '>='].indexOf(String(condition)) < 0; })) {
        form.message('Warunek: =, !=, <, <=, >, >=');
    }
    if (['', 'process', 'activity', 'stage'].indexOf(text('verificationMode').toLowerCase()) < 0) {
        form.message('Tryb weryfikacji: process, activity albo stage');
    }
    if (['', 'AND', 'OR'].indexOf(text('conditionalOperator')) < 0) {
        form.message('Operator warunków: AND albo OR');
    }
    if (confirmation && ['', 'QUESTION', 'INFO', 'WARNING', 'ERROR'].indexOf(text('messageIconType')) < 0) {
        form.message('Ikona: QUESTION, INFO, WARNING albo ERROR');
    }
}

function onLoad() {
    check();
}

function onChange() {
    check();
}
