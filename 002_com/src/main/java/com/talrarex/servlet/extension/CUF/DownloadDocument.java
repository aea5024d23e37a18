/*
 * Sends a stored document as a download. The numeric fileId parameter is looked up through
 * FilesManager, and the file at the record's path plus name must exist on disk. The session user
 * must then have read rights for that id before the whole file is read into memory and written
 * out, with a MIME type picked from its extension. Every CUFException raised along the way ends as
 * a bare 404, while any other exception is only logged.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * pobieranie dokumentu repozytorium serwera
 */
public class DownloadDocument extends HttpServlet {

	public static Logger log = Logger.getLogger(DownloadDocument.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * GET requests run the same code as POST, so fileId may come from the query string or from a
	 * form body.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req,resp);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		log.trace("************************* DownloadDocument Servlet ****************************");

		ServletOutputStream outputStream = null;
		FileInputStream in = null;
		FilesManager manager = new FilesManager();
		Files file = null;
		String filePath = "";
		File oFile = null;
		String mimetype = null;
		// -1 is only a start value; it is replaced by the parsed id, or the method leaves through
		// CUFException.
		long lFileId = new Long(-1);


		try
		{
			String sFileId = request.getParameter("fileId");
			//parsowanie parametru request'a na long
			try
			{
				// A missing parameter gives Long.parseLong(null), which also throws
				// NumberFormatException, so it takes the same 404 path as a non-numeric id.
				lFileId = Long.parseLong(sFileId);
			}
			catch(NumberFormatException nfe)
			{
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			//pobranie dokumentu z bazy danych
			file = manager.GetFile(lFileId);
			if(file == null)
			{
				throw new CUFException("Brak pliku o identyfikatorze "+sFileId);
			}
			//sprawdzenie czy plik o podanej nazwie i ścieżce istnieje
			String fileName = file.getName();
			// The path is joined by plain concatenation, so the stored path must end with a
			// separator; "/data/docs/" plus "a.pdf" gives "/data/docs/a.pdf".
			filePath = file.getPath() + fileName;
			oFile = new File(filePath);
	    	if(oFile == null || !oFile.exists())
			{
				throw new CUFException("Plik nie istnieje we wskazanej dla niego lokalizacji " + filePath);
			}
			//sprawdzanie uprawnien uzytkownika
			String userName = (String)request.getSession().getAttribute("username");
			// The user name comes from the session attribute "username", and the rights check uses
			// the same id parsed again from the string.
			boolean hasRights = Authorization.hasRightsToReadFile(userName, Long.valueOf(sFileId));
			if(hasRights == false)
			{
				throw new CUFException("Brak praw do pobierania dokumentu - użytkownik "+userName);
			}

			in = new FileInputStream(oFile);
			// An empty file has nothing available, so it is reported as a failure (404) rather
			// than sent as a zero-length download.
			if(in != null && in.available() != 0 )
			{
				byte[] bbuf = IOUtils.toByteArray(in);
		    	//typ MIME na podstawie rozszerzenia pliku
		    	String sExt = "";
		    	// Only the text after the last dot counts: "report.v2.pdf" gives "pdf", and a name
		    	// with no dot passes an empty extension to the MIME lookup.
		    	int lastDotPos = fileName.lastIndexOf(".");
		    	if(lastDotPos != -1)
		    	{
		    		sExt = fileName.substring(lastDotPos + 1, fileName.length());
		    	}

		    	mimetype = CUFTools.getMIMETypeFromExt(sExt);

		    	if(Tools.isNullOrEmpty(mimetype))
		    	{
		    		mimetype = "application/octet-stream";
		    	}

		    	response.setContentType(mimetype);
		    	response.setContentLength((int) oFile.length());
		    	// The browser gets the original name kept in the record, not the name used on
		    	// disk.
		    	response.setHeader("Content-Disposition", "attachment; filename=\""+file.getOrg_name()+"\"");

		    	outputStream = response.getOutputStream();
		    	outputStream.write(bbuf);
		    	outputStream.flush();
		    	outputStream.close();
			}
			else
			{
				throw new CUFException("Nie udalo sie pobrac pliku");
			}

		}
		catch(CUFException cufe)
		{
			log.warn(cufe.getMessage());
			// The client receives only the status; the reason goes to the log.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The output stream is closed inside the try, so only the input stream needs closing
			// here on every path.
			try
			{
				if(in != null)
					in.close();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
	}

}
