/*
 * Removes a Shark participant mapping for a package, process definition, participant and user,
 * then shows the maps administration page with a confirmation message. One map object is filled
 * from request parameters and removed twice, once as a group user and once as a plain user.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;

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

public class DeleteMapAction extends Action {

	public static final Logger log = Logger.getLogger(DeleteMapAction.class);

	/**
	 * Request parameters are copied into the map as given; a BaseException from Shark propagates
	 * to the caller.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws BaseException {

		log.trace("******************** DeleteMapAction ********************");

		I18N i18n = new I18N(request);

	    ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
	    ParticipantMap partMaps = pma.createParticipantMap();

	    String sPkgId = request.getParameter("pkgId");
	    String sProcDefId = request.getParameter("procDefId");
	    String sPartId = request.getParameter("partId");
	    String userId = request.getParameter("userId");

	    partMaps.setPackageId(sPkgId);
	    partMaps.setProcessDefinitionId(sProcDefId);
	    partMaps.setParticipantId(sPartId);
	    partMaps.setUsername(userId);
	    // Removing with the group flag set and then cleared deletes the mapping whichever way it
	    // was stored, reusing the same map object.
	    partMaps.setIsGroupUser(true);
	    pma.removeParticipantMapping(partMaps);
	    partMaps.setIsGroupUser(false);
	    pma.removeParticipantMapping(partMaps);
	    // Rendering is delegated to a new MapsAdminAction whose message and bExternal flag are set
	    // first; its forward is returned as this action's result.
	    MapsAdminAction mapAdminAction = new MapsAdminAction();
	    mapAdminAction.sMessage = i18n.getString("Mapowanie_zostalo_usuniete");
	    mapAdminAction.bExternal = true;
	    log.debug(mapAdminAction.sMessage);
	    
	    return mapAdminAction.execute(mapping,form,request,response);
	}
}
