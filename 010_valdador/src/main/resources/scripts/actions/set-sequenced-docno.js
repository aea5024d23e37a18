/*
 * Form action "set-seqdocno" (SetSequencedDocNo, 010 and 013): fills the variable it is bound to with
 * the next number of the sequence sequenceName (default: the format itself), formatted by format
 * (default NNNN/RR: a run of N is the zero-padded number, a run of R the year). A variable that
 * already holds a number keeps it, so no number is used up twice. On form load and on a change.
 */
function fill() {
    if (!form.has(binding)) {
        form.message('Akcja numeru dokumentu musi być przypisana do zmiennej');
        return;
    }
    var current = form.get(binding);
    if (current != null && String(current) !== '') {
        return;
    }
    var format = params.format || 'NNNN/RR';
    var reply = form.http('GET', '/api/procdocs/number', {numberFormat: format, sequenceName: params.sequenceName || format});
    if (reply.status !== 200) {
        form.message('Nie można pobrać numeru dokumentu: ' + reply.text);
        return;
    }
    form.set(binding, reply.text);
}

function onLoad() {
    fill();
}

function onChange() {
    fill();
}
