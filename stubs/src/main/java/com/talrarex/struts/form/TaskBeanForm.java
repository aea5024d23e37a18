/* Stand-in for the workflow platform (see README): the form of the task search (a process name to look for; empty: all). */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

@Getter
@Setter
public class TaskBeanForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String processName;
}
