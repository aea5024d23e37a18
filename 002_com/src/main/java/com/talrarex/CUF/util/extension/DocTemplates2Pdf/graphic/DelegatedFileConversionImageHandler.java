/*
 * An FO image handler that records the name of each image it stores during conversion, so cleanUp
 * can later delete those files from the handler's image directory. cleanUp should run only after
 * conversion has finished reading the images.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.io.File;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.docx4j.convert.out.fo.FOConversionImageHandler;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;

@Slf4j
public class DelegatedFileConversionImageHandler extends FOConversionImageHandler {

    private List<String> fileIds = new LinkedList<>();

    @Override
    protected String storeImage(BinaryPart binaryPart, byte[] bytes, File folder, String filename) throws Docx4JException {
        // The name is recorded before delegating, so it is kept even if the superclass store
        // throws.
        fileIds.add(filename);
        return super.storeImage(binaryPart, bytes, folder, filename);
    }

    public void cleanUp() {
        fileIds.forEach(path -> {
            File file = Paths.get(imageDirPath, path).toFile();
            // deleteQuietly ignores files that are already gone or cannot be removed.
            FileUtils.deleteQuietly(file);
        });
    }
}
