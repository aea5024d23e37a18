/* Stand-in for the workflow platform (see README): applies the auto-mappings of a form's data choosers to
 * imported table rows. The stand-in's forms define no data choosers with auto-mappings, so the rows come
 * back as they were imported. */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AutoMappingExecutor {

    /** The rows after the mappings. */
    public static class Result {

        private final List<Map<String, Object>> data;

        Result(List<Map<String, Object>> data) {
            this.data = data;
        }

        public List<Map<String, Object>> getData() {
            return data;
        }
    }

    public Result applyDataChoosersAutoMappings(AutoMappingExecutorConfig config) {
        return new Result(config.getData());
    }
}
