/*
 * Streams an archived workflow file named by an encoded id. ArchiveServices resolves the WfFile,
 * and the on-disk copy at its path plus system file name is opened. That stream is wrapped in turn
 * by ZipArchiverManager.uncompress, CipherManager.decryptFile and
 * MSWordFileCustomProperties.addProperties before being sent as an attachment. Because of this
 * order, decryption works on the decompressed bytes and the properties are added to the plain
 * content. Any failure is logged and answered with 500 while the response is still uncommitted.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DownloadFile extends HttpServlet {

	public static Logger log = Logger.getLogger(DownloadFile.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}



	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.trace("************************* DownloadFile Servlet ****************************");
		String encodedFileName = req.getParameter("fileId");
		log.info("Pobieranie pliku o kodzie: " + encodedFileName);
		InputStream is = null;
		try  {
			// Null, empty or whitespace-only ids are rejected before any lookup.
			if(StringUtils.isBlank(encodedFileName)) {
				throw new CUFException("Nie podano kodu pliku");
			}
			WfFile file = ArchiveServices.getFileByEncodedId(encodedFileName);
			if (file == null) {
				throw new CUFException("Nie znaleziono pliku o kodzie " + encodedFileName);
			}
			log.info("Id znalezionego pliku: " + file.getId());


			// The disk name (getSystemFileName) differs from the name shown to the user
			// (getFileName); the latter is used for the extension and the download header below.
			String filePath = file.getPath() + file.getSystemFileName();
			File f = new File(filePath);

			if(f == null || !f.exists()) {
				throw new CUFException("Plik nie istnieje we wskazanej dla niego lokalizacji " + filePath);
			}


			is = new FileInputStream(f);

			//uncompress
			is = ZipArchiverManager.uncompress(is, file);
			//decrypt
			is = CipherManager.decryptFile(is, file);
			//dodajemy na koncu powinno byc
			is = MSWordFileCustomProperties.addProperties(is, file);
			// The extension comes from the user-facing name, e.g. "umowa.docx" gives "docx".
			String extension = FilenameUtils.getExtension(file.getFileName());
			String mimetype = CUFTools.getMIMETypeFromExt(extension);
			
			if(StringUtils.isBlank(mimetype)) {
				mimetype = "application/octet-stream";
			}

			resp.setContentType(mimetype);
			// The result is buffered in full because decompression, decryption and added
			// properties change the size, so the disk file length cannot serve as Content-Length.
			byte[] data = IOUtils.toByteArray(is);
			resp.setContentLength(data.length);
			
			// The quoted filename is for clients that read only that field; filename* carries the
			// UTF-8 URL-encoded name for clients that support it.
			resp.setHeader("Content-Disposition", 
					"attachment; filename=\""+file.getFileName()+"\"; filename*=utf-8''" + 
							URLEncoder.encode(file.getFileName(), "UTF-8"));

			ServletOutputStream outputStream = resp.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();

			log.info("Zakończono wysyłanie pliku");
		} catch (Exception e) {
			log.error(e, e);
			// sendError on a committed response would throw IllegalStateException, so once data
			// has started flowing the error is only logged.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Only the outermost wrapper stream is closed here.
			if(is != null) {
				is.close();
			}
		}
	}

}
