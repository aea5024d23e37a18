/* Stand-in for the workflow platform (see README): builds the form of an activity for a user. The stand-in's form
 * is the activity, the user and the variables with their values (the platform's form layout is not part of it). */
package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FormBuilderService {

    @Autowired
    private ActivityService activityService;

    public Map<String, Object> buildForm(String processId, String activityId, String userName) {
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("processId", processId);
        form.put("activityId", activityId);
        form.put("userName", userName);
        form.put("variables", activityService.getActivityContext(processId, activityId));
        return form;
    }
}
