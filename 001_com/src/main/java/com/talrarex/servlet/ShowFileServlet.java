/*
 * Streams an archived file, chosen by the fileId request parameter, back to the client. doGet
 * looks up the record through the file service. If the stored path is readable, it records Word
 * documents as opened by the session user and sets the content type and disposition headers. The
 * raw stream then goes through uncompression, decryption and the read-event hook in that order, is
 * buffered whole, and is written out. A ReadFileEventException becomes a plain-text body; any
 * other failure becomes a 500 if the response is not yet committed, and doPost simply delegates to
 * doGet.
 */
package com.talrarex.servlet;

import com.talrarex.database.files.OpenedFile;
import com.talrarex.database.files.OpenedFilesManager;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.io.FileEncodingUtils;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ShowFileServlet extends HttpServlet
{
    private static final long serialVersionUID = -8199364500994102894L;

    public static Logger log = 
        Logger.getLogger(ShowFileServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        log.debug("****************************** ShowFileServlet.doGet ********************");
        // The user agent is read only to decide, for PDFs, whether the content type is set before
        // the Content-Disposition header.
        String browserUserAgent = request.getHeader("user-agent");
        InputStream input = null;
        BufferedInputStream buf = null;
        ServletOutputStream out= null;
        File tmp = null;
        
        // processId and activityId may be null; they are only passed on to the read-event hook.
        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        try
        {
            String userName = "";
            String fullPath = "";
            String orgFileName = "";
            String fileName = null;
            String contentType = "";
            HttpSession session = request.getSession(false);
            // getSession(false) means viewing a file never creates a session; without one the user
            // name stays empty, which skips the opened-file tracking below.
            userName = session != null ? (String)session.getAttribute("username") : "";
            String idStr = request.getParameter("fileId");
            //pobierz sciezke wg plusM
            FileService fileService = ServiceFactory.getFileService();
            // A blank or missing fileId gives an empty 200 response with nothing written, while a
            // non-numeric one throws NumberFormatException and ends in the 500 branch.
            if(!StringUtils.isBlank(idStr))
            {
	            WfFile file = 
	            fileService.getFile(new Long(idStr), new String [] {"documentClass", "version" });
	            // A null result from getFile fails here and also ends as a 500.
	            orgFileName = file.getFileName();
	            fullPath = file.getFullPath();
	
	            tmp = new File(fullPath); 
	            if(tmp.exists() && tmp.canRead())
	            {
	            	// The MIME type comes from the lowercased original name, so "Report.DOCX" and
	            	// "report.docx" map to the same type.
	            	String fileExt = orgFileName.toLowerCase();
	    			contentType = 
	    				Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(fileExt);
	                // Only a logged-in user opening a .doc or .docx content type gets an
	                // opened-file record; all other types are streamed without tracking.
	                if(StringUtils.isNotBlank(userName) && 
	                	(contentType.compareTo("application/msword")==0 ||
						contentType.compareTo("application/vnd.openxmlformats-officedocument.wordprocessingml.document")==0))
	                {
	                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	                    String sessionId = session.getId();
	                    Date dateOfOpen = sdf.parse((sdf.format(new Date())));
	                    
	                    // isOpen returns the existing record for this file, user and session, or
	                    // null; a first open saves a new record, and a repeat open only refreshes
	                    // its timestamp, so reopening does not add a second record.
	                    OpenedFile of = 
	                        OpenedFilesManager.isOpen(Long.valueOf(idStr), userName, sessionId);
	                    if(of == null)
	                    {                        
	                        of = new OpenedFile();
	                        of.setFileId(Long.valueOf(idStr));
	                        of.setUsername(userName);
	                        of.setFileName(orgFileName);
	                        of.setSessionId(sessionId);
	                        of.setDateOfOpen(dateOfOpen);
	                        OpenedFilesManager.save(of);
	                    }
	                    else
	                    {
	                        of.setDateOfOpen(dateOfOpen);
	                        OpenedFilesManager.update(of);
	                    }
	                }
	                // For PDFs the content type is held back at this point unless the user agent
	                // is a Mac one; it is set again for every type just before the body is
	                // written.
	                if(!contentType.equalsIgnoreCase("application/pdf") || StringUtils.contains(browserUserAgent, "Mac OS X") || StringUtils.contains(browserUserAgent, "Macintosh"))
	                    response.setContentType(contentType);
	                response.setHeader("Content-Disposition",
                                       HttpHeaders.getContentDisposition(orgFileName, true));
	
	                // The order is required: stored bytes are uncompressed before they are
	                // decrypted, and the read-event hook sees the plain content; each step returns
	                // the stream the next one reads.
	                input = new FileInputStream(tmp);
	
	                input = ZipArchiverManager.uncompress(input, file);
	                    
	                input = CipherManager.decryptFile(input, file);  
	                                                                
	                // The hook can refuse the read by throwing ReadFileEventException, whose
	                // message is then sent to the user as plain text.
	                input = ReadFileEventManager.execute(input, file, contentType, processId, activityId, userName);    
	                
	                buf = new BufferedInputStream(input);
	                
	
	                response.setContentType(contentType);
	                
	                // The whole file is read into memory so that Content-Length can be exact; buf
	                // is then rebuilt over the byte array, while input still holds the original
	                // chain so finally can close it.
	                byte[] data = IOUtils.toByteArray(buf);
	                response.setContentLength(data.length);
	                buf = new BufferedInputStream(new ByteArrayInputStream(data));
                        
	                // For XHTML the response charset is taken from the encoding the detector finds
	                // in the content.
	                if ("application/xhtml+xml".equalsIgnoreCase(contentType))
	                {
	                        Charset detectedCharset = FileEncodingUtils.detectXmlEncoding(buf);                                               
	                        response.setCharacterEncoding(detectedCharset.name());
	                }
	
	                out = response.getOutputStream();
	                	
	                IOUtils.write(IOUtils.toByteArray(buf), out);              	
	                	      
	                out.flush(); 
	
	            }
	            else
	            {
	                // For a missing or unreadable file this is only logged; the response stays
	                // empty with status 200.
	                log.warn("Plik: "+orgFileName+" (id: "+idStr+" ) nie istnieje lub nie mozna go odczytac.");
	            }
            }
        }
        catch(ReadFileEventException e)
        {
            log.warn(e.getMessage());
            // The hook runs before any body is written, so the message forms the whole response;
            // getBytes uses the platform default charset.
            response.setContentType("text/plain");
            out = response.getOutputStream();
            IOUtils.write(e.getMessage().getBytes(), out);              
            out.flush(); 
        }    
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // sendError on a committed response throws IllegalStateException, so once output has
            // started the error is only logged.
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally
        {
        	// Each stream is closed in its own try so that a failure on one still lets the others
        	// be closed.
        	try {
                if(buf != null)
                {
                    buf.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
            try {
                if(input != null)
                {
                    input.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
            try {
                if(out != null)
                {
                    out.close();
                }
                
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
        }
        
       
        return;
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        log.debug("****************************** ShowFileServlet.doPost ********************");
        doGet(request, response);
    }
}
