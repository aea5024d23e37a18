/*
 * The settings form of the scheduled task UpdateProcessContextFromDatasource (its variables are the
 * task's parameters): the comment settings (commentType, commentValue,
 * archivedDataModificationCommentType) show only with addComment, commentValue only when
 * commentType is not NONE, and the archived-data comment only with includeClosedActivities. The user
 * is told what would stop the task: no output parameters or variables, output parameters and
 * variables or input parameter ids and values of different lengths, a manyValuesHandler other than
 * BLOCK, FIRST or UNIQUE, a comment type other than NONE, SINGULAR or MULTIPLE.
 */
function list(value) {
    return value == null || value === '' ? [] : Array.isArray(value) ? value : String(value).split(';');
}

function upper(id) {
    return String(form.get(id) == null ? '' : form.get(id)).toUpperCase();
}

function show(id, visible) {
    if (form.has(id)) {
        form.setVisible(id, visible);
    }
}

function check() {
    var comment = form.get('addComment') === true || form.get('addComment') === 'true';
    show('commentType', comment);
    show('commentValue', comment && upper('commentType') !== 'NONE');
    show('archivedDataModificationCommentType', comment && (form.get('includeClosedActivities') === true
        || form.get('includeClosedActivities') === 'true'));
    var outputs = list(form.get('outputParameterIds'));
    var variables = list(form.get('outputVariableIds'));
    if (outputs.length === 0 || variables.length === 0) {
        form.message('Podaj parametry wyjściowe źródła danych i zmienne, do których trafią');
    } else if (outputs.length !== variables.length) {
        form.message('Parametrów wyjściowych (' + outputs.length + ') i zmiennych (' + variables.length + ') musi być tyle samo');
    }
    if (list(form.get('datasourceInputParametersId')).length !== list(form.get('datasourceInputParametersValue')).length) {
        form.message('Każdy parametr wejściowy źródła danych potrzebuje wartości');
    }
    if (['', 'BLOCK', 'FIRST', 'UNIQUE'].indexOf(upper('manyValuesHandler')) < 0) {
        form.message('Obsługa wielu wartości: BLOCK, FIRST albo UNIQUE');
    }
    ['commentType', 'archivedDataModificationCommentType'].forEach(function (id) {
        if (['', 'NONE', 'SINGULAR', 'MULTIPLE'].indexOf(upper(id)) < 0) {
            form.message('Rodzaj komentarza: NONE, SINGULAR albo MULTIPLE');
        }
    });
}

function onLoad() {
    check();
}

function onChange() {
    check();
}
