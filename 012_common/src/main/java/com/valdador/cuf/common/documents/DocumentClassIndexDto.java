package com.valdador.cuf.common.documents;

import lombok.Builder;
import lombok.Data;

/**
 * An index of a document class as the forms list it.
 */
@Data
@Builder
public class DocumentClassIndexDto {

	private Long id;
	private String name;
	private String displayName;
	private String type;
}
