/*
 * JPA entity for one saved form of a user, mapped to the pm_form_templates table.
 * FromTemplateService finds rows by the combination of activity, process, user, category and name.
 * It treats the isDefault flag as unique per user, process and category. Fields without a Column
 * annotation map to columns of the same name.
 */
package com.talrarex.CUF.database.formTemplate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's saved form (pm_form_templates): its name and category for the user's process and
 * activity, the form data as JSON, the format version and whether it is the user's default.
 */
@Entity
@Table(name = "pm_form_templates")
public class FormTemplate {

	/**
	 * Generated by the database identity column on insert. It has no setter, so only Hibernate
	 * assigns it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "templatename")
	private String templateName;

	/**
	 * May be null; FromTemplateService matches a null category with IS NULL, not with equality.
	 */
	private String category;

	@Column(name = "processdefid")
	private String processDefId;

	/**
	 * May be null; the key lookup in FromTemplateService then matches rows whose activity is NULL.
	 */
	@Column(name = "activitydefid")
	private String activityDefId;

	@Column(name = "userid")
	private String userId;

	/**
	 * Form content as a JSON string, replaced wholesale when a template with the same key is saved
	 * again.
	 */
	private String data;

	private Integer version;

	/**
	 * Starts false, so a new object is not a default unless set. HQL and criteria name this field
	 * isDefault, not default.
	 */
	@Column(name = "isdefault")
	private Boolean isDefault = false;

	public Long getId() {
		return id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Boolean getDefault() {
		return isDefault;
	}

	public void setDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}
