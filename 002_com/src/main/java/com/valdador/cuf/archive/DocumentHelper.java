package com.valdador.cuf.archive;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes to archive files made from the document pages.
 */
@Service
@Transactional
public class DocumentHelper {

	@Autowired
	private FileService fileService;

	/**
	 * Sets the description of the file; an unknown id is an error.
	 */
	public void changeDescription(Long fileId, String description) {
		WfFile file = fileService.getFile(fileId);
		if (file == null) {
			throw new IllegalArgumentException("File not found: " + fileId);
		}
		file.setDescription(description);
	}
}
