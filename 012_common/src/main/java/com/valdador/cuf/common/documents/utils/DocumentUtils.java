/*
 * Converts a DocumentClass entity into a DocumentClassDto, reusing the class name as its display
 * name and attaching one index DTO per index of the class.
 */
package com.valdador.cuf.common.documents.utils;

import com.valdador.cuf.common.documents.DocumentClassDto;
import com.valdador.cuf.common.documents.DocumentClassIndexDto;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DocumentUtils {

  public static DocumentClassDto getDocClassDtoFromDocClass(DocumentClass docClass) {
    DocumentClassDto docClassDto = DocumentClassDto.builder()
            .id(docClass.getId())
            .name(docClass.getName())
            .displayName(docClass.getName()).build();
    List<DocumentClassIndexDto> indexesDto = new ArrayList<>();
    Set<DocumentClassIndex> indexes = docClass.getIndexes();
    // Index DTOs follow the Set's iteration order and carry only id and name; unlike the in-memory
    // conversion in DocumentsService, no display name or translated type is filled in here.
    indexes.stream().forEach(index -> {
      DocumentClassIndexDto indexDto = DocumentClassIndexDto.builder()
              .id(index.getId())
              .name(index.getName()).build();
      indexesDto.add(indexDto);
    });
    docClassDto.setIndexes(indexesDto);

    return docClassDto;
  }
}
