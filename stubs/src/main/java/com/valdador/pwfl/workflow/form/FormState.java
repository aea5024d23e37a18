/* Stand-in for the workflow platform (see README): the state of a form as its scripts see it: variables by id with
 * their values, variable sets (tables) whose columns are array variables, the current row of each
 * table, buttons, what the scripts blocked or hid, the messages and windows they showed, and the
 * answers the user gives to those (confirm: true or false; a window: its entries by window name).
 * It reads and writes JSON:
 *
 *   {"user": "admin", "processId": null, "activityId": null,
 *    "variables": {"total": 0, "name": ["a", "b"], "price": [1.5, 2]},
 *    "tables": {"items": ["name", "price"]}, "currentRow": {"items": 1},
 *    "buttons": {"save": {}, "Merge": {"table": "items"}},
 *    "blocked": ["total", "price[1]"], "hidden": ["save", "items[0]"],
 *    "answers": {"confirm": true, "comment": {"comment": "ok"}},
 *    "messages": ["..."], "windows": [{"name": "comment", "content": {...}}]}
 *
 * "blocked" lists the variables, columns or buttons that cannot be edited (a cell as column[row]),
 * "hidden" the hidden variables and buttons (a row as table[row]). */
package com.valdador.pwfl.workflow.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormState {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final ObjectNode root;

    private FormState(ObjectNode root) {
        this.root = root;
        for (String part : new String[] {"variables", "tables", "currentRow", "buttons", "answers"}) {
            if (!root.has(part)) {
                root.putObject(part);
            }
        }
        for (String part : new String[] {"blocked", "hidden", "messages", "windows"}) {
            if (!root.has(part)) {
                root.putArray(part);
            }
        }
    }

    public static FormState read(String json) {
        try {
            return new FormState((ObjectNode) MAPPER.readTree(json));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a form state: " + e.getMessage(), e);
        }
    }

    public static FormState read(File file) throws IOException {
        return new FormState((ObjectNode) MAPPER.readTree(file));
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonNode parse(String json) {
        try {
            return json == null ? NullNode.getInstance() : MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not JSON: " + json, e);
        }
    }

    static String write(Object value) {
        try {
            return MAPPER.writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(String field) {
        JsonNode node = root.get(field);
        return node == null || node.isNull() ? null : node.asText();
    }

    public String getUser() {
        return text("user");
    }

    public void setUser(String user) {
        root.put("user", user);
    }

    public String getProcessId() {
        return text("processId");
    }

    public String getActivityId() {
        return text("activityId");
    }

    public void setActivity(String processId, String activityId) {
        root.put("processId", processId);
        root.put("activityId", activityId);
    }

    private ObjectNode variables() {
        return (ObjectNode) root.get("variables");
    }

    // ---- variables and columns

    public boolean hasVariable(String id) {
        return variables().has(id) || tableOf(id) != null;
    }

    /** The value of a variable as JSON ("null" when unset; a column unset is "[]"). */
    public String json(String id) {
        return write(value(id));
    }

    public JsonNode value(String id) {
        JsonNode value = variables().get(id);
        if (value == null || value.isNull()) {
            return tableOf(id) != null ? JsonNodeFactory.instance.arrayNode() : NullNode.getInstance();
        }
        return value;
    }

    public void put(String id, String json) {
        variables().set(id, parse(json));
    }

    /** The variable sets' ids. */
    public String[] tables() {
        List<String> ids = new ArrayList<String>();
        root.get("tables").fieldNames().forEachRemaining(ids::add);
        return ids.toArray(new String[0]);
    }

    /** The table whose column the variable is, or null. */
    public String tableOf(String id) {
        for (Iterator<Map.Entry<String, JsonNode>> it = root.get("tables").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> table = it.next();
            for (JsonNode column : table.getValue()) {
                if (column.asText().equals(id)) {
                    return table.getKey();
                }
            }
        }
        return null;
    }

    public String[] columns(String table) {
        JsonNode columns = root.get("tables").get(table);
        if (columns == null) {
            throw new IllegalArgumentException("No table " + table + " in the form");
        }
        List<String> ids = new ArrayList<String>();
        columns.forEach(column -> ids.add(column.asText()));
        return ids.toArray(new String[0]);
    }

    /** The number of rows: the length of the longest column. */
    public int size(String table) {
        int size = 0;
        for (String column : columns(table)) {
            size = Math.max(size, value(column).size());
        }
        return size;
    }

    private ArrayNode column(String id, int size) {
        JsonNode value = value(id);
        ArrayNode column = value.isArray() ? (ArrayNode) value : JsonNodeFactory.instance.arrayNode();
        while (column.size() < size) {
            column.addNull();
        }
        variables().set(id, column);
        return column;
    }

    /** Adds a row with the given values by column (JSON object, or null for an empty row); returns its index. */
    public int addRow(String table, String valuesJson) {
        JsonNode values = parse(valuesJson);
        int row = size(table);
        for (String column : columns(table)) {
            JsonNode value = values.get(column);
            column(column, row).add(value == null ? NullNode.getInstance() : value);
        }
        return row;
    }

    public void removeRow(String table, int row) {
        int size = size(table);
        for (String column : columns(table)) {
            column(column, size).remove(row);
        }
        removeIf("hidden", id -> id.equals(table + "[" + row + "]"));
        JsonNode current = root.get("currentRow").get(table);
        if (current != null && current.asInt() >= size - 1) {
            ((ObjectNode) root.get("currentRow")).put(table, size - 2);
        }
    }

    public void clearTable(String table) {
        for (String column : columns(table)) {
            variables().putArray(column);
        }
        removeIf("hidden", id -> id.startsWith(table + "["));
        ((ObjectNode) root.get("currentRow")).remove(table);
    }

    /** The row the user is on in the table (-1 when none). */
    public int currentRow(String table) {
        JsonNode row = root.get("currentRow").get(table);
        return row == null || row.isNull() ? -1 : row.asInt();
    }

    public void setCurrentRow(String table, int row) {
        ((ObjectNode) root.get("currentRow")).put(table, row);
    }

    // ---- buttons, editing, visibility

    public boolean hasButton(String name) {
        return root.get("buttons").has(name);
    }

    /** Adds a button (to a table's toolbar when table is not null). */
    public void addButton(String name, String table) {
        ObjectNode button = ((ObjectNode) root.get("buttons")).putObject(name);
        if (table != null) {
            button.put("table", table);
        }
    }

    private void removeIf(String list, java.util.function.Predicate<String> test) {
        ArrayNode ids = root.withArray(list);
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (test.test(ids.get(i).asText())) {
                ids.remove(i);
            }
        }
    }

    private static String key(String id, int row) {
        return row < 0 ? id : id + "[" + row + "]";
    }

    private boolean listed(String list, String key) {
        for (JsonNode id : root.get(list)) {
            if (id.asText().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void list(String list, String key, boolean present) {
        removeIf(list, id -> id.equals(key));
        if (present) {
            root.withArray(list).add(key);
        }
    }

    /** Lets the user edit, or blocks, a variable, column or button (one cell of a column when row >= 0). */
    public void setEditable(String id, int row, boolean editable) {
        if (row < 0 && editable) {
            removeIf("blocked", key -> key.startsWith(id + "["));
        }
        list("blocked", key(id, row), !editable);
    }

    public boolean isEditable(String id, int row) {
        return !listed("blocked", id) && (row < 0 || !listed("blocked", key(id, row)));
    }

    /** Shows or hides a variable or button (one row of a table when row >= 0). */
    public void setVisible(String id, int row, boolean visible) {
        list("hidden", key(id, row), !visible);
    }

    public boolean isVisible(String id, int row) {
        return !listed("hidden", key(id, row));
    }

    // ---- talking to the user

    public void message(String text) {
        root.withArray("messages").add(text);
    }

    public String[] messages() {
        List<String> texts = new ArrayList<String>();
        root.get("messages").forEach(text -> texts.add(text.asText()));
        return texts.toArray(new String[0]);
    }

    /** Asks the user; the answer is answers.confirm (yes when not given). */
    public boolean confirm(String text) {
        message(text);
        JsonNode answer = root.get("answers").get("confirm");
        return answer == null || answer.asBoolean();
    }

    /** Opens a window with the given content (JSON); returns what the user entered (answers.NAME, as JSON), or null when the user closes it. */
    public String openWindow(String name, String contentJson) {
        ObjectNode window = root.withArray("windows").addObject();
        window.put("name", name);
        window.set("content", parse(contentJson));
        JsonNode answer = root.get("answers").get(name);
        return answer == null ? null : write(answer);
    }

    public JsonNode windows() {
        return root.get("windows");
    }

    public JsonNode variablesJson() {
        return variables();
    }

    public JsonNode getRoot() {
        return root;
    }
}
