/*
 * Form action "set-seqnumber" (the 012 SetSequencedNo action): fills targetVariable with the next
 * number of the sequence sequenceName formatted by format (default [N4]/[R2]); with
 * specialCharacters every character of the name other than a letter or digit becomes '_'. A target
 * that already holds a number keeps it, so a number is not used up twice. Runs on form load, on a click of
 * its button and on a change of the target.
 */
function fill() {
    var current = form.get(params.targetVariable);
    if (current != null && String(current) !== '') {
        return;
    }
    var name = params.sequenceName || '';
    if (params.specialCharacters === true) {
        name = name.replace(/[^a-zA-Z0-9]/g, '_');
    }
    var reply = form.http('GET', '/api/sequence/number', {numberFormat: params.format || '[N4]/[R2]', sequenceName: name});
    if (reply.status !== 200) {
        form.message('Nie można pobrać numeru z sekwencji ' + name + ': ' + reply.text);
        return;
    }
    form.set(params.targetVariable, reply.text);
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
