/*
 * Receives a document's content as the raw request body and stores it in the archive through the
 * file saver. The process, activity, document class, file name, description and uploader come in
 * as request parameters. The stored file is linked to the given process and activity, and GET
 * requests go to the same handler as POST. The response body is one line: the new file's id, or -1
 * when validation or saving fails, since the id is written in the finally block after the catch
 * blocks return. A static helper writes a byte array to a named file in a directory, replacing any
 * file already there.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class StoreDocumentBytes extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(StoreDocumentBytes.class);

	public StoreDocumentBytes() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * 
	 *            Parameters:
	 * 			   processId - id instancji procesu
	 * 			   activityId - id czynności
	 * 			   docClassName - nazwa klasy dokuemntu
	 * 			   description - opis nowego dokumentu
	 * 			   fileName - nazwa pliku
	 * 
	 *            The file data is read from the request body.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.info("********** StoreDocumentBytes Servlet **********");


		PrintWriter out = null;
		ServletInputStream servletInputStream = null;
		
		// Starts at -1 so that every early return from the catch blocks still reports -1 to the
		// caller.
		String sFileId = "-1";
		byte[] bytes = null;
		String tempPath = "";
		String tempFileLocation = "";
		File uploadedFile = null;

		// Obtained before the try block, so a failure here propagates out of doPost instead of
		// producing the -1 response.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

		try
		{
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String docClassName = request.getParameter("docClassName");
			String orgFileName = request.getParameter("fileName");
			String description = request.getParameter("description");
			String newVersion = request.getParameter("newVersion");
			boolean bNewVersion = false;
			String uploader = request.getParameter("uploader");
			String hmMapping = request.getParameter("hmMapping");			
			
			// The body stream is not read here; it is passed to the document definition below, so
			// the saver consumes the uploaded bytes directly.
			servletInputStream = request.getInputStream();
			log.info("wczytano parametry");
			
			
			
			// Validation failures throw CUFException so they are logged only as warnings, apart
			// from unexpected errors, which are logged with a stack trace.
			if ( Tools.isNullOrEmpty(processId) )
			{
				log.info("brak processId");
				throw new CUFException("Brak identyfikatora procesu");
			}
			if ( Tools.isNullOrEmpty(activityId) )
			{
				log.info("brak activityId");
				throw new CUFException("Brak identyfikatora zadania");
			}
			if ( servletInputStream == null )
			{
				log.info("brak strumienia");
				throw new CUFException("Brak strumienia danych pliku");
			}
			
			if ( description == null ) {
				description = "";
			}

			if( hmMapping == null )
				hmMapping = "";
						
			// Boolean.parseBoolean yields true only for a case-insensitive "true"; any other
			// non-empty value leaves it false.
			if ( !Tools.isNullOrEmpty(newVersion) ) {
				bNewVersion = Boolean.parseBoolean(newVersion);
			}

			// Falls back to the configured default administrator, with double quotes stripped,
			// when the uploader is missing, differs from the session's username attribute or is
			// not a known user. Example: uploader "jan" with session username "anna" is stored as
			// the administrator.
			if ( Tools.isNullOrEmpty(uploader) || ! uploader.equals(request.getSession().getAttribute("username")) || ! uga.doesUserExist(uploader) ) {
				uploader = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			} 
			
			log.info("wczytano parametry");

			FileService fs = SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			
			// The class is looked up by the docClassName parameter, and its id ties the new file
			// to that class.
			DocumentClass dc = dcs.getDocumentClass(docClassName );
			log.info("pobrano klase: "+ dc.getName() );
						
			
			log.info("Rozpoczynam dodawanie pliku");
			DocumentDefinition fd = new DocumentDefinition();			
			fd.setDocumentClassId(dc.getId());
			fd.setFileName(orgFileName);
			fd.setDescription(description);
			fd.setUserName(uploader);
		    fd.setInputStream(servletInputStream);
		    fd.setProcessId(processId);
		    fd.setActivityId(activityId);
			
			// addFile returns the stored file, whose id becomes the response body.
			WfFile file = saver.addFile(fd);
			
			sFileId = String.valueOf(file.getId());
			log.info("Dodałem plik o id: "+sFileId);
		}
		catch (CUFException ce)
		{
			log.warn(ce.getMessage());
			return;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return;
		}
		finally {

			try {
				if ( uploadedFile != null )
					uploadedFile.delete();
		    } catch(Exception e) {
		    	log.error(e.getMessage(), e);
		    }
			
			try {
		        // Written in finally so both success and failure paths answer; if the writer
		        // cannot be obtained, the error is only logged.
		        out = response.getWriter();
		        out.println(sFileId);
		    } catch(Exception e) {
		    	log.error(e.getMessage(), e);
		    }
			
			if ( out!=null )
		        out.close();
		}
	}

	/**
	 * Joins directory and name with "/", deletes any existing file so that a false result from
	 * createNewFile signals a real failure, then writes the whole array. Write errors are
	 * rethrown, while errors on close are only logged.
	 */
	private static File copyBytesToFile(File uploadedDir, String orgFileName, byte[] bytes) throws Exception
	{
		log.trace("******************** CopyBytesToFile(File, orgFileName="+orgFileName+", byte[]) ********************");

		File uploadedFile = null;
        FileOutputStream fos = null;

        try
        {
        	uploadedFile = new File(uploadedDir+"/"+orgFileName);
        	
        	if ( uploadedFile.exists() ) 
        		uploadedFile.delete();
        	
        	boolean bFileCreated = uploadedFile.createNewFile();
        	if ( bFileCreated == false )
        		throw new Exception("Nie udalo sie zapisac pliku na dysku");
        	fos  = new FileOutputStream( uploadedFile );
	         
        	fos.write(bytes, 0, bytes.length);
	    } catch(Exception e) {
	    	throw e;
	    } finally {
	    	try {
	    		if ( fos != null )
	    			fos.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
	    }
        
	    return uploadedFile;
	}
}
