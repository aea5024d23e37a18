/*
 * Form action "generate-document" (GenerateDocument): its button generates a document in format (PDF
 * by default, or DOCX) from the Word template for the form's process, telling the user message
 * meanwhile; with attachToProcess it is attached to the process (as a new version with newVersion)
 * in documentClass; with show it is opened in a window. Without a template the user is told and
 * nothing is generated. The action names no document, so it is named as the template service
 * names an unnamed one (template - process name).
 */
function onClick() {
    if (!params.template) {
        form.message('Nie wskazano szablonu dokumentu');
        return;
    }
    form.message(params.message || 'Generowanie dokumentu z szablonu...');
    var reply = form.http('GET', '/api/cuf/template/word/', {template: params.template, format: params.format || 'PDF',
        documentName: '', documentClass: params.documentClass, attachToProcess: params.attachToProcess === true, newVersion: params.newVersion === true,
        processId: form.processId, activityId: form.activityId});
    if (reply.status !== 200) {
        form.message('Nie udało się wygenerować dokumentu: ' + reply.text);
        return;
    }
    if (params.show !== false) {
        form.openWindow('document', reply.json());
    }
}
