/* Stand-in for the workflow platform (see README): a process definition read from an XPDL file: its variables
 * (data fields), activities and transitions.
 *
 * The XPDL the stand-in reads: Package/@Id; WorkflowProcess/@Id, @Name; DataField/@Id, @Name with
 * DataType/BasicType/@Type (STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATETIME) or
 * DataType/ArrayType/BasicType for arrays, and InitialValue; Activity/@Id, @Name, Performer,
 * Implementation/Tool/@Id (the application to run) with the application's parameters as
 * ExtendedAttribute Name=parameter id, Value=value; Route activities; Transition/@From, @To. */
package com.valdador.pwfl.workflow.internal;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProcessDefinitionModel {

    private final String packageId;
    private final String id;
    private final String name;
    private String description;
    private final Map<String, DataField> dataFields = new LinkedHashMap<String, DataField>();
    private final Map<String, ActivityDef> activities = new LinkedHashMap<String, ActivityDef>();
    private final List<String[]> transitions = new ArrayList<String[]>();

    ProcessDefinitionModel(String packageId, String id, String name) {
        this.packageId = packageId;
        this.id = id;
        this.name = name;
    }

    /** Reads every workflow process of an XPDL document. */
    public static List<ProcessDefinitionModel> read(String xpdl) throws Exception {
        Element pkg = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xpdl))).getDocumentElement();
        List<ProcessDefinitionModel> result = new ArrayList<ProcessDefinitionModel>();
        List<Element> packageFields = children(child(pkg, "DataFields"), "DataField");
        for (Element process : children(child(pkg, "WorkflowProcesses"), "WorkflowProcess")) {
            ProcessDefinitionModel model = new ProcessDefinitionModel(pkg.getAttribute("Id"), process.getAttribute("Id"),
                    process.getAttribute("Name"));
            Element description = child(child(process, "ProcessHeader"), "Description");
            model.description = description == null ? null : description.getTextContent().trim();
            List<Element> fields = new ArrayList<Element>(packageFields);
            fields.addAll(children(child(process, "DataFields"), "DataField"));
            for (Element field : fields) {
                Element dataType = child(field, "DataType");
                Element array = child(dataType, "ArrayType");
                Type<?> type = Types.byName(child(array == null ? dataType : array, "BasicType").getAttribute("Type"));
                if (array != null) {
                    type = Types.arrayOf(type);
                }
                Element initial = child(field, "InitialValue");
                model.dataFields.put(field.getAttribute("Id"), new DataField(field.getAttribute("Id"),
                        field.getAttribute("Name"), type, initial == null ? null : initial.getTextContent(), extendedAttributes(field)));
            }
            for (Element activity : children(child(process, "Activities"), "Activity")) {
                Element implementation = child(activity, "Implementation");
                Element tool = implementation == null ? null : child(implementation, "Tool");
                Element performer = child(activity, "Performer");
                Map<String, String> parameters = extendedAttributes(activity);
                ActivityDef definition = new ActivityDef(activity.getAttribute("Id"),
                        activity.getAttribute("Name"), performer == null ? null : performer.getTextContent().trim(),
                        tool == null ? null : tool.getAttribute("Id"), parameters, child(activity, "Route") != null);
                if (tool != null && child(tool, "ActualParameters") != null) {
                    definition.actualParameters = new java.util.ArrayList<String>();
                    for (Element actual : children(child(tool, "ActualParameters"), "ActualParameter")) {
                        definition.actualParameters.add(actual.getTextContent().trim());
                    }
                }
                model.activities.put(activity.getAttribute("Id"), definition);
            }
            for (Element transition : children(child(process, "Transitions"), "Transition")) {
                model.transitions.add(new String[] {transition.getAttribute("From"), transition.getAttribute("To")});
            }
            result.add(model);
        }
        return result;
    }

    /** An element's extended attributes: Name and Value (the element's text when it has no Value). */
    private static Map<String, String> extendedAttributes(Element element) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (Element attribute : children(child(element, "ExtendedAttributes"), "ExtendedAttribute")) {
            attributes.put(attribute.getAttribute("Name"), attribute.hasAttribute("Value") ? attribute.getAttribute("Value")
                    : attribute.getTextContent().trim());
        }
        return attributes;
    }

    private static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                    list.add((Element) node);
                }
            }
        }
        return list;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The Description of the process header. */
    public String getDescription() {
        return description;
    }

    /** The name of the definition's row in processdefinitions. */
    public String getDefinitionName() {
        return packageId + "#" + id;
    }

    public Map<String, DataField> getDataFields() {
        return dataFields;
    }

    public Map<String, ActivityDef> getActivities() {
        return activities;
    }

    /** The activity no transition leads to. */
    public ActivityDef getStartActivity() {
        for (ActivityDef activity : activities.values()) {
            boolean target = false;
            for (String[] transition : transitions) {
                target |= transition[1].equals(activity.getId());
            }
            if (!target) {
                return activity;
            }
        }
        throw new IllegalStateException("Process definition " + id + " has no start activity");
    }

    public List<ActivityDef> getNext(String activityDefId) {
        List<ActivityDef> next = new ArrayList<ActivityDef>();
        for (String[] transition : transitions) {
            if (transition[0].equals(activityDefId)) {
                next.add(activities.get(transition[1]));
            }
        }
        return next;
    }

    public static class DataField {

        private final String id;
        private final String name;
        private final Type<?> type;
        private final String initialValue;
        private final Map<String, String> extendedAttributes;

        DataField(String id, String name, Type<?> type, String initialValue, Map<String, String> extendedAttributes) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.initialValue = initialValue;
            this.extendedAttributes = extendedAttributes;
        }

        public Map<String, String> getExtendedAttributes() {
            return extendedAttributes;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Type<?> getType() {
            return type;
        }

        public String getInitialValue() {
            return initialValue;
        }
    }

    public static class ActivityDef {

        private final String id;
        private final String name;
        private final String performer;
        private final String application;
        private final Map<String, String> parameters;
        private final boolean route;
        private java.util.List<String> actualParameters;

        ActivityDef(String id, String name, String performer, String application, Map<String, String> parameters, boolean route) {
            this.id = id;
            this.name = name;
            this.performer = performer;
            this.application = application;
            this.parameters = parameters;
            this.route = route;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPerformer() {
            return performer;
        }

        /** The id of the application an automatic activity runs, or null. */
        public String getApplication() {
            return application;
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        /** The Tool's actual parameters in order (variable ids, PROCESS_ID, ACTIVITY_ID, TRANSACTION or literals), or null. */
        public java.util.List<String> getActualParameters() {
            return actualParameters;
        }

        public boolean isAutomatic() {
            return route || application != null;
        }
    }
}
