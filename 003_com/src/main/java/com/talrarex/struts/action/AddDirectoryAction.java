/*
 * Handles a form that creates a directory on an archive storage device, then redisplays the list
 * of all directories. execute loads the optional parent directory and the device by id and checks
 * the input with validateForm. Only when the check passes does it build the Directory, deduct its
 * size from the device's free space and store it through ArchiveStorageService. validateForm
 * leaves messageType and message request attributes for the page on every outcome. Whatever the
 * result, the directory list is reloaded and the showNewDirectories forward is returned.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;

public class AddDirectoryAction extends Action {
	private static Logger log = Logger.getLogger(AddDirectoryAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		String directoryName = request.getParameter("directoryName");
		String directorySize = request.getParameter("directorySize");
		String directoryTreshold = request.getParameter("directoryTreshold");
		String rootDirectory = request.getParameter("rootDirectory");
		// The deviceName parameter carries the device id, which is parsed as a number below.
		String deviceId = request.getParameter("deviceName");

		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		Directory rootDir = null;
		// An empty rootDirectory means the new directory sits directly under the device path.
		if (!StringUtils.isEmpty(rootDirectory)) {
			rootDir = as.getDirectory(new Long(rootDirectory), new String[]{});
		}

		// new Long throws NumberFormatException for a missing or non-numeric id, and execute does
		// not catch it.
		Device device = as.getDeviceById(new Long(deviceId), new String[]{});

		boolean valid = validateForm(request, directoryName, directorySize, directoryTreshold, rootDir, device, as);
		
		if (valid) {
			Directory directory = new Directory();
			directory.setDevice(device);
			directory.setRootDir(rootDir);
			directory.setDirectoryName(directoryName);
			long size = new Long(directorySize);
			directory.setDirectorySize(size);
			// A new directory starts completely free, so its free space equals its size.
			directory.setDirectoryFreeSpace(size);
			directory.setDirectoryThreshold(new Long(directoryTreshold));

			// Reduces the device's free space by the new size. For example, 1000 free and a 300
			// directory leave 700.
			device.setDeviceFreeSpace(device.getDeviceFreeSpace() - directory.getDirectorySize());

			try {
				as.createDirectory(directory);
				request.setAttribute("message", MessageHelper.getMessage("Katalog_zostal_pomyslnie_dodany")+".");
				request.setAttribute("auditSuccess", true);
				// Records the new directory's id for the audit entry.
				request.setAttribute("auditExtraParam", "directoryId=" + directory.getId());
			}
			catch (Exception e) {
				log.error(e,e);
				request.setAttribute("messageType","error");
				request.setAttribute("message", e.getMessage());
			}
		}

		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		// Loads each directory's device in the same query, so the page can show device data
		// without further loads.
		dc.setFetchMode("device", FetchMode.JOIN);
		List<Directory> dirs = as.findDirectoriesByCriteria(dc);
		request.setAttribute("alDirectories", dirs);

		return mapping.findForward("showNewDirectories");
	}
	
	/**
	 * The checks run in order and stop at the first failure, leaving its message. messageType is
	 * preset to error so every early return carries it, and it becomes success only at the end.
	 */
	private boolean validateForm(HttpServletRequest request, String name, String size, String treshold, Directory rootDir, Device device, ArchiveStorageService as)
	{
		request.setAttribute("messageType","error");
		//czy nazwa jest podana
		if(StringUtils.isBlank(name))
		{
			request.setAttribute("message",MessageHelper.getMessage("Prosze_podac_nazwe_katalogu")+".");
			return false;
		}
		
		if(device==null)
		{
			request.setAttribute("message",MessageHelper.getMessage("Wybrane_urzadzenie_nie_istnieje_juz_w_systemie")+".");
			return false;
		}
				
		//czy juz nie istnieje dla wybranego katalogu
		String dirPath = device.getDevicePath() + name;
		// Without a parent, the path is the device path and the name joined with no separator.
		// With a parent, it is the parent's full path, a separator and the name, normalised.
		if(rootDir!=null) {
			dirPath = FilenameUtils.normalize(as.getDirectoryPath(rootDir)+File.separator+name);
		}
		
		// This looks at the real filesystem, not at stored directory records.
		if(new File(dirPath).exists())
		{
			request.setAttribute("message",MessageHelper.getMessage("Katalog_o_podanej_nazwie_juz_istnieje_dla_wybranego_urzadzenia")+". ");
			return false;
		}
		
		//rozmiar musi byc liczba
		long dirSize = 0;
		try 
		{
			dirSize = new Long(size);
		}
		catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message",MessageHelper.getMessage("Niepoprawna_wartosc_rozmiaru_katalogu")+".");
			return false;
		}
		
		// The size may equal the free space but not exceed it. For example, 500 free accepts 500
		// but rejects 501.
		if(device.getDeviceFreeSpace()<dirSize)
		{
			request.setAttribute("message",MessageHelper.getMessage("Brak_miejsca_na_wskazanym_urzadzeniu")+".");
			return false;
		}
				
		//prog przepelnienia musi byc liczba
		try 
		{
			// This only checks that the threshold parses. execute parses it again when it builds
			// the directory.
			new Long(treshold);
		}
		catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message",MessageHelper.getMessage("Niepoprawna_wartosc_progu_przepelnienia")+".");
			return false;
		}
		
		request.setAttribute("messageType","success");
		return true;
	}
	
}
