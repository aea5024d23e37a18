/*
 * Stand-in for the workflow platform (see README): the form API that form-action scripts call, on the
 * FormState `state`, with the host services `host` (FormScripts.Host). A script defines the handlers of
 * the events it reacts to: onLoad(), onChange(variableId, row), onClick(buttonName),
 * onRowAdd(tableId, row) (a validator's callback script: onCallback(data), true when the acceptance
 * goes on); it reads `params` (the action's parameters by id) and `binding` (the id of the variable,
 * button or table the action is bound to, or "form").
 *
 *   form.get(id), form.set(id, value)   a variable's value (a column's: its array of cell values)
 *   form.has(id)                        whether the form has the variable
 *   form.table(id), form.tableOf(col)   a variable set: id, columns, size(), get(row, col),
 *                                       set(row, col, value), row(i), rows(), addRow(values),
 *                                       removeRow(i), clear(), currentRow(), setRowVisible(i, visible),
 *                                       isRowVisible(i)
 *   form.tables()                       the ids of the variable sets
 *   form.setEditable(id, editable[, row]), form.isEditable(id[, row])   variables, columns, buttons, cells
 *   form.setVisible(id, visible), form.isVisible(id)                    variables and buttons
 *   form.addButton(name[, tableId])     a button (on a table's toolbar)
 *   form.message(text)                  tells the user something
 *   form.confirm(text)                  asks the user; true for yes
 *   form.openWindow(name, content)      opens a window; what the user entered, or null when closed
 *   form.http(method, path, params, body)   a request to a route: {status, text, json()}
 *   form.evaluate(expression, context)  an expression (as FUNCTION parameters hold) with context variables
 *   form.addComment(text)               a comment on the form's activity
 *   form.user, form.processId, form.activityId
 */
var form = (function () {
    function parse(json) {
        return json == null ? null : JSON.parse(json);
    }

    function Table(id) {
        this.id = id;
        this.columns = Java.from(state.columns(id));
    }
    Table.prototype.size = function () {
        return state.size(this.id);
    };
    Table.prototype.get = function (row, column) {
        var values = parse(state.json(column));
        return row < values.length && values[row] !== undefined ? values[row] : null;
    };
    Table.prototype.set = function (row, column, value) {
        var values = parse(state.json(column));
        while (values.length < this.size()) {
            values.push(null);
        }
        values[row] = value === undefined ? null : value;
        state.put(column, JSON.stringify(values));
    };
    Table.prototype.row = function (row) {
        var values = {};
        for (var i = 0; i < this.columns.length; i++) {
            values[this.columns[i]] = this.get(row, this.columns[i]);
        }
        return values;
    };
    Table.prototype.rows = function () {
        var rows = [];
        for (var i = 0; i < this.size(); i++) {
            rows.push(this.row(i));
        }
        return rows;
    };
    Table.prototype.addRow = function (values) {
        return state.addRow(this.id, JSON.stringify(values || {}));
    };
    Table.prototype.removeRow = function (row) {
        state.removeRow(this.id, row);
    };
    Table.prototype.clear = function () {
        state.clearTable(this.id);
    };
    Table.prototype.currentRow = function () {
        return state.currentRow(this.id);
    };
    Table.prototype.setRowVisible = function (row, visible) {
        state.setVisible(this.id, row, visible);
    };
    Table.prototype.isRowVisible = function (row) {
        return state.isVisible(this.id, row);
    };

    return {
        user: state.getUser(),
        processId: state.getProcessId(),
        activityId: state.getActivityId(),
        get: function (id) {
            return parse(state.json(id));
        },
        set: function (id, value) {
            state.put(id, JSON.stringify(value === undefined ? null : value));
        },
        has: function (id) {
            return state.hasVariable(id);
        },
        table: function (id) {
            return new Table(id);
        },
        tableOf: function (id) {
            var table = state.tableOf(id);
            return table == null ? null : new Table(table);
        },
        tables: function () {
            return Java.from(state.tables());
        },
        setEditable: function (id, editable, row) {
            state.setEditable(id, row == null ? -1 : row, editable);
        },
        isEditable: function (id, row) {
            return state.isEditable(id, row == null ? -1 : row);
        },
        setVisible: function (id, visible) {
            state.setVisible(id, -1, visible);
        },
        isVisible: function (id) {
            return state.isVisible(id, -1);
        },
        addButton: function (name, table) {
            if (!state.hasButton(name)) {
                state.addButton(name, table || null);
            }
        },
        message: function (text) {
            state.message(String(text));
        },
        confirm: function (text) {
            return state.confirm(String(text));
        },
        openWindow: function (name, content) {
            return parse(state.openWindow(name, JSON.stringify(content || {})));
        },
        http: function (method, path, params, body) {
            var reply = JSON.parse(host.http(method, path, JSON.stringify(params || {}), body == null ? null : JSON.stringify(body)));
            reply.json = function () {
                return JSON.parse(reply.text);
            };
            return reply;
        },
        evaluate: function (expression, context) {
            return parse(host.evaluate(expression, JSON.stringify(context || {})));
        },
        addComment: function (text) {
            host.addComment(String(text));
        }
    };
})();

var params = (function () {
    var values = JSON.parse(paramsJson);
    JSON.parse(functionIds).forEach(function (id) {
        var expression = values[id];
        values[id] = expression == null || expression === '' ? null : function (context) {
            return form.evaluate(expression, context);
        };
    });
    return values;
})();

/** Calls the script's handler of the event; false when the script has none. */
function fireFormEvent(eventJson) {
    var event = JSON.parse(eventJson);
    var row = event.row < 0 ? null : event.row;
    var handlers = {load: 'onLoad', change: 'onChange', click: 'onClick', rowAdd: 'onRowAdd', callback: 'onCallback'};
    var handler = this[handlers[event.type]];
    if (typeof handler !== 'function') {
        return false;
    }
    if (event.type === 'callback') {
        return handler(event.data) === true;
    }
    if (event.type === 'load') {
        handler();
    } else if (event.type === 'click') {
        handler(event.target);
    } else {
        handler(event.target, row);
    }
    return true;
}
