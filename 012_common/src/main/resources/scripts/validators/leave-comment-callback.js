/*
 * Callback of the validator "leave-comment-validator" (LeaveComment): the user has left no comment on
 * this activity, so the comment window asks for one; the comment written there is left on the form's
 * activity and the acceptance goes on. A closed window leaves nothing, an empty comment is refused
 * with a message: either way the acceptance stays blocked until a comment is given.
 */
function onCallback() {
    var entered = form.openWindow('comment', {title: 'Komentarz', fields: ['comment']});
    if (entered == null) {
        return false;
    }
    var comment = entered.comment == null ? '' : String(entered.comment).trim();
    if (comment === '') {
        form.message('Komentarz nie może być pusty: zostaw komentarz, aby zaakceptować zadanie');
        return false;
    }
    form.addComment(comment);
    return true;
}
