package com.valdador.cuf.web.dto.template;

import lombok.Getter;
import lombok.Setter;

/**
 * A generated document: the id of its archived file.
 */
@Getter
@Setter
public class DocumentInfo {
    private Long id;
}
