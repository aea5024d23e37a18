/* Stand-in for the workflow platform (see README): reads the declaration of a form field's data chooser (the JSON
 * of the field's DATA_CHOOSER_DEFINITION attribute: {"id": ..., "parameters": {id: value, ...}}). */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.stereotype.Component;

@Component
public class DataChooserReader {

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public DataChooserDeclaration readDataChooser(String json) {
        if (json == null) {
            throw new IllegalArgumentException("The field declares no data chooser");
        }
        try {
            DataChooserDeclaration declaration = mapper.readValue(json, DataChooserDeclaration.class);
            if (declaration.getId() == null) {
                throw new IllegalArgumentException("The data chooser declaration names no data chooser: " + json);
            }
            return declaration;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
