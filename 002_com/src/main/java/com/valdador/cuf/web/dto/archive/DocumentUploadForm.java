package com.valdador.cuf.web.dto.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

import lombok.Getter;
import lombok.Setter;

/**
 * Files uploaded to a document class, with their description, the process and activity to attach
 * them to, index values by index id, and whether a file of the same name gets a new version.
 */
@Getter
@Setter
public class DocumentUploadForm {

	private List<MultipartFile> files = new ArrayList<>();
	private Long documentClassId;
	private String description;
	private String processId;
	private String activityId;
	private Map<Long, Object> indexes;
	private boolean saveAsNewVersion;
}
