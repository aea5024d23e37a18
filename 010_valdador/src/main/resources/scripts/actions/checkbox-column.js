/*
 * Form action "checkbox-column" (CheckBoxColumn, 010 and 013): column holds a check box a row: its
 * cells become yes or no ('true', '1', 'tak', 't', 'yes' are yes; empty is no). On form load, on a
 * change of the column and on a row add (the new row is not checked).
 */
function checked(value) {
    return value === true || ['true', '1', 'tak', 't', 'yes'].indexOf(String(value).toLowerCase()) >= 0;
}

function apply() {
    form.set(params.column, form.get(params.column).map(checked));
}

function onLoad() {
    apply();
}

function onChange(variable) {
    if (variable === params.column) {
        apply();
    }
}

function onRowAdd() {
    apply();
}
