/* Stand-in for the workflow platform (see README): runs a declared data chooser for the current data chooser call
 * (DataChooserContext) on the given variables; its rows and total go into the call's result. */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.core.type.TypeConverter;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataChooserEvaluator {

    @Autowired
    private ComponentInvoker invoker;

    public void call(DataChooserDeclaration declaration, ActivityContextMap context) {
        DataChooserContext call = DataChooserContext.current();
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> parameter : declaration.getParameters().entrySet()) {
            Object value = parameter.getValue();
            if (value != null && value.toString().startsWith("#")) {
                value = context.get(value.toString().substring(1));
                if (value != null && value.getClass().isArray() && declaration.getRow() != null) {
                    value = declaration.getRow() < Array.getLength(value) ? Array.get(value, declaration.getRow()) : null;
                }
            }
            parameters.put(parameter.getKey(), value);
            call.getParameters().put(parameter.getKey(), value == null ? null : TypeConverter.toText(value));
        }
        Invocation invocation = new Invocation(context.getProcessId(), context.getActivityId(), parameters)
                .query(call.getQueryData()).on(context).into(call.getResult());
        invoker.invoke(Kind.DATA_CHOOSER, declaration.getId(), invocation);
    }
}
