package com.valdador.cuf.common.documents;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A document class as the forms list it, with its indexes.
 */
@Data
@Builder
public class DocumentClassDto {

	private Long id;
	private String name;
	private String displayName;
	private List<DocumentClassIndexDto> indexes;
}
