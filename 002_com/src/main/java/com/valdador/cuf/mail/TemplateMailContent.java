package com.valdador.cuf.mail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Email content taken from a template. It also stores data to be set within
 * the template. The content is filled with that data. In the template, the
 * values that will be replaced have the form @ var @, e.g. @JOHN_SMITH@, which
 * will be replaced by variable named JOHN_SMITH appearing in variables map.
 */
public class TemplateMailContent extends SimpleMailContent {

    /**
     * Path to file with template.
     */
    private String templatePath;

    /**
     * Map of variables to be set inside content. The key of the map is the
     * variable name and the value is replacement for that variable.
     */
    private Map<String, String> variables = new HashMap<>();
    /**
     * Set once content placeholders are replaced, so later variable changes do not affect the
     * content.
     */
    private boolean filled = false;

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    @Override
    public String getContent() {
        // The template is read only while content is null, so content set beforehand overrides the
        // file.
        readContent();
        fillVariables();
        return content;
    }

    private void fillVariables() {
        if (!filled) {
            for (String key : variables.keySet()) {
                String value = variables.get(key);
                // A null value in the map makes replace throw; a missing key leaves its @key@ text
                // in place.
                content = content.replace("@" + key + "@", value);
                if (subject != null) {
                    subject = subject.replace("@" + key + "@", value);
                }
            }
            filled = true;
        }
    }

    /**
     * Subject replacement runs on every call, unlike content, since the subject has no filled
     * flag.
     */
    private void fillSubjectVariables() {
        if (subject == null) {
            return;
        }
        for (String key : variables.keySet()) {
            String value = variables.get(key);
            subject = subject.replace("@" + key + "@", value);
        }
    }

    private void readContent() {
        if (content == null) {
            try {
                File tpl = new File(templatePath);
                if (!tpl.exists()) {
                    // Converted to a RuntimeException below, so callers of getContent get no
                    // checked exception.
                    throw new FileNotFoundException("Nie znaleziono pliku szablonu: " + tpl.getAbsolutePath());
                }
                content = FileUtils.readFileToString(tpl, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String getSubject() {
        fillSubjectVariables();
        return super.getSubject();
    }
}
