package com.valdador.cuf.web.dto.form;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's form template: its name, category, process and activity type, owner, version and
 * default flag; every other property the form sends (its values) is kept as it came.
 */
@Getter
@Setter
public class FormTemplateDto {

	private String name;
	private String category;
	private String processType;
	private String activityType;
	private String owner;
	private Integer version;
	private Boolean defaultTemplate = false;
	private Map<String, Object> values = new LinkedHashMap<>();

	public Boolean isDefaultTemplate() {
		return defaultTemplate;
	}

	@JsonAnyGetter
	public Map<String, Object> getValues() {
		return values;
	}

	@JsonAnySetter
	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
