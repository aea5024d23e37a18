/*
 * Carries one workflow activity with facts about its process to the web layer. The static build
 * step turns a counted page of Activity objects into a counted page of these objects, and the
 * getters and setters serve that step and serialization.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Klasa DTO dla reprezentacji aktywności
 */
public class ActivityDto {
	private String activityId; 
	private String activityDefId; 
	private String activityName; 
	private String processName; 
	private String processId; 
	private String processDefId; 
	private String processDescription; 
	
	/**
	 * Filled from the activity's creation time in build.
	 */
	private Date comingDate;
	
	
	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	public String getActivityDefId() {
		return activityDefId;
	}
	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}	
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getProcessDefId() {
		return processDefId;
	}
	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}
	public String getProcessDescription() {
		return processDescription;
	}
	public void setProcessDescription(String processDescription) {
		this.processDescription = processDescription;
	}
	public Date getComingDate() {
		return comingDate;
	}
	public void setComingDate(Date comingDate) {
		this.comingDate = comingDate;
	}
	
	/**
	 * Walks the page in order and makes one object per activity. The total is copied from the
	 * source rather than counted from the new list, so a page of 20 rows out of 150 matches still
	 * reports 150. An empty page yields an empty list with the source total.
	 */
	public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
		CountedResult<ActivityDto> result = new CountedResult<>();
		
		List<ActivityDto> list = new ArrayList<ActivityDto>();
		for (Activity activity: activities.getData()) {
			ActivityDto dto = new ActivityDto();
			
			ProcessEntity process = activity.getProcess();
			String processDefId = process.getProcessDefinition().getProcessDefinitionId();
			// The shown name is whatever LanguageUtils returns for the stored process name and
			// this definition id, not the stored name itself.
			String procName = LanguageUtils.getProcessName(process.getName(), processDefId);
			
			dto.setActivityId(activity.getActivityId());
			dto.setActivityDefId(activity.getActivityDefinitionId());
			dto.setActivityName(activity.getName());
			dto.setProcessDefId(processDefId);
			dto.setProcessName(procName);
			dto.setProcessId(process.getProcessId());
			dto.setProcessDescription(process.getProcessId());
			dto.setComingDate(activity.getCreatedTime());
			
			list.add(dto);
		}
		result.setData(list);
		result.setTotal(activities.getTotal());
		
		return result;
	}

}
