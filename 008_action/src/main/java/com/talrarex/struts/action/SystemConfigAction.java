/*
 * Builds the tab list for the system configuration page, but only for a session with a logged-in
 * user; otherwise it forwards to "welcome". Nine built-in tabs, with orders 5 to 85 in steps of
 * 10, are combined with plugin menu entries from one web-fragment section whose conditions hold.
 * The list is sorted by order value, so plugin tabs fall between or after the built-in ones
 * according to their order.
 */
package com.talrarex.struts.action;

import com.talrarex.util.TabMenuData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class SystemConfigAction extends Action
{

	private final String TAB_MENU_SECTION = "system.administration.systemconfig.menu";
	/**
	 * Resolved from the Spring context once, when the action instance is created.
	 */
	private WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null)
		{
			request.setAttribute("tabMenuItems", generateSystemConfigMenu());
			return mapping.findForward("showSystemConfig");
		} else
		{
			return mapping.findForward("welcome");
		}
	}
	
	private List<TabMenuData> generateSystemConfigMenu()
	{
		List<TabMenuData> tabs = new ArrayList<TabMenuData>();
		// The gaps of 10 between built-in orders leave room for plugin entries; for example, an
		// entry with order 20 sorts between the external database tab and the scheduled tasks tab.
		tabs.add(new TabMenuData("ldap",MessageHelper.getMessage("Serwery_LDAP"),"/Domains.do",5));
		tabs.add(new TabMenuData("externaldb",MessageHelper.getMessage("Zewnetrzna_baza_danych"), "/ExternalDB.do",15));
		tabs.add(new TabMenuData("scheduledtasks", MessageHelper.getMessage("Zaplanowane_zadania"),"/ScheduledTasks.do",25));
		tabs.add(new TabMenuData("modules", MessageHelper.getMessage("Moduly"), "/PluginsConfiguration.do",35));	
		tabs.add(new TabMenuData("pluginmanager", MessageHelper.getMessage("Wtyczki"), "/PluginManager.do",45));
		tabs.add(new TabMenuData("usernotifications", MessageHelper.getMessage("Powiadomienia_uzytkownikow"), "/UserNotificationConfiguration.do",55));
		tabs.add(new TabMenuData("systemparameters", MessageHelper.getMessage("Parametry_systemu"), "/SystemParametersConfiguration.do",65));
		tabs.add(new TabMenuData("passwordpolicy", MessageHelper.getMessage("Polityka_hasel"), "/PasswordPolicy.do",75));
		tabs.add(new TabMenuData("dataSource", MessageHelper.getMessage("Zrodla_danych"), "/DataSourceManager.do",85));
		
		for (MenuEntry entry: webFragmentsManager.getMenuEntries(TAB_MENU_SECTION)) {
			// Plugin entries whose condition fails are left out of the menu for this request.
			if(entry.meetsCondition()) {
				tabs.add(new TabMenuData(entry.getKey(), entry.getLabel(), entry.getLinkPath(), entry.getOrder()));
			}
		}
		
		// OrderComparator puts lower order values first; since the list sort is stable, entries
		// with equal orders keep the order in which they were added.
		OrderComparator.sort(tabs);
		return tabs;
	}
}
