/*
 * Form action "leave-comment" (LeaveComment, 010 and 013): its button opens the comment window; the
 * comment the user writes there is left on the form's activity. An empty comment is refused with a
 * message, a closed window leaves nothing.
 */
function onClick() {
    var entered = form.openWindow('comment', {title: 'Komentarz', fields: ['comment']});
    if (entered == null) {
        return;
    }
    var comment = entered.comment == null ? '' : String(entered.comment).trim();
    if (comment === '') {
        form.message('Komentarz nie może być pusty');
        return;
    }
    form.addComment(comment);
}
