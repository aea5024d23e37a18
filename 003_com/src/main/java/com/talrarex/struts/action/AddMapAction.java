/*
 * Creates a participant mapping in the workflow engine from the submitted MapDataForm, then
 * delegates to MapsAdminAction to render the mappings page with the outcome message.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.MapDataForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;

/**
 * Real addition of new map
 * */
public class AddMapAction extends Action
{
    //******************************** Constants ********************************
	public static final Logger log = Logger.getLogger(AddMapAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws BaseException
	{
		log.trace("******************** AddMapAction ********************");
		
		I18N oMessage = new I18N(request);		
		
        MapDataForm mapDataForm = (MapDataForm) form;

        // The mapping object comes from the engine's participant mapping administration and is
        // filled in before it is added.
        ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		ParticipantMap partMaps = pma.createParticipantMap();
		partMaps.setPackageId(mapDataForm.getPackageId());
		partMaps.setProcessDefinitionId(mapDataForm.getProcDefId());
		partMaps.setParticipantId(mapDataForm.getParticipantId());
		partMaps.setUsername(mapDataForm.getUserName());
		
		boolean bIsGroup = false;
		// TAK in any capitalisation marks the mapping as a group. Any other value marks a single
		// user.
		if(mapDataForm.getIsGroup().compareToIgnoreCase("TAK")==0)
			bIsGroup = true;
			
		partMaps.setIsGroupUser(bIsGroup);
		String sMessage = null;

		try
		{
			// On failure, the engine's localized message replaces the success text, so the page
			// shows the reason instead.
			pma.addParticipantMapping(partMaps);
			sMessage = oMessage.getString("Nowa_mapa_zostala_dodana");
		}
		catch (BaseException be)
		{
			log.error(be.getMessage(), be);			
			sMessage = be.getLocalizedMessage();
		}

        // A new MapsAdminAction receives the message and the bExternal flag. Its execute builds
        // the final forward from the same mapping, form and request.
        MapsAdminAction mapAdminAction = new MapsAdminAction();
        mapAdminAction.sMessage = sMessage;
        mapAdminAction.bExternal = true;

        log.debug(mapAdminAction.sMessage);

        return mapAdminAction.execute(mapping, form, request, response);
    }
}
