package com.valdador.cuf.web.dto.template;

import com.valdador.cuf.template.WordTemplateService;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What to generate from a Word template: the template (by name), the process and activity whose
 * variables fill it, extra mappings, the output format, and where the result goes (document class,
 * attached to the process or not, as a new version or not, under which name).
 */
@Getter
@Setter
public class WordTemplateForm {
    private String template;
    private String processId;
    private String activityId;
    private String documentClass;
    private WordTemplateService.OutputFormat format;
    private Map<String, Object> mappings;
    private boolean attachToProcess;
    private boolean newVersion;
    private String documentName;
    private boolean attachToArchive;
    private String description;
    private Map<Long, Object> indexes;
}
