package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.documents4j.api.DocumentType;
import com.documents4j.api.IConverter;
import com.documents4j.throwables.ConverterAccessException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception.InvalidTemplateException;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.DelegatedFileConversionImageHandler;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf.PdfUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.DynamicTablesResolver;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableInfo;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.table.TableUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow.WorkflowUtils;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.util.ThreadPoolExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Document;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TrPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points for filling DOCX templates with values and tables and saving them as DOCX or
 * converting them to PDF. Most table and archive methods delegate to TableUtils and WorkflowUtils.
 */
public class PrepeareDoc {
    private static final Logger log = LoggerFactory.getLogger(PrepeareDoc.class);
    
    public static final String TAB_TO_PROC_STR = "TABLE_TO_PROCESS_MARKER";
    public static final String TAB_NOT_TO_PROC_STR = "TABLE_NOT_TO_PROCESS_MARKER";
    public static final String TAB_WOUT_HDS_STRING = "TABLE_WITHOUT_HEADERS_MARKER";
    /**
     * Suffix appended to a template fixed by MS Word. saveFile keeps it at the end of temporary
     * file names.
     */
    private static final String DOCUMENT_FIX_SUFFIX = "_fix.docx";
    private static final SecureRandom random = new SecureRandom();

    public static final String VARIABLE_MARKER = "@";

    /**
     * Wypelnienie szablonu docx wartosciami i przekonwertowanie go do formatu
     * pdf.
     *
     * @param sTemplateDocxFile - sciezka do szablonu docx.
     * @param sOutputFilePath - sciezka do miejsca gdzie ma zostac zapisany plik
     * pdf.
     * @param mMappings - mapa par - nazwa w szablonie i co wstawic w miejsce
     * danej nazwy w szablonie,
     * @param lTables - lista map, mapa - par nazwa kolumny w tabeli (n->1,
     * wartosc), n - wierszy tabele, 1 - kolumna tabeli.
     * @param sVariablesMarker - jaki ma zostac uzyty znak do zaznaczenia, ze parametr jest zmienny, np. a.
     * <code>@<code>@Param1</code>
     * </code>
     * <code>
     * a@a@Param1@ 
     * </code>
     * @param sProcessId - id prcesu dla ktorego plik docx zostaje przekonwerowany do pliku pdf
     * @param whichTables - lista flag zawierajaca informacje o tym, czy dana tabela (odpowiadajacy indeks) ma byc
     * uzupelniona o wartosci z lTables, czy ma pozostac bez zmian w szablonie; jesli whichTables i whichHeaders
     * sa null, tabele dynamiczne wyznaczane sa automatycznie; liczba flag musi byc rowna liczbie tabel w dokumencie
     * @param whichHeaders - lista flag zawierajaca informacje o tym, czy pierwszy wiersz w danej tabeli (odpowiadajacy indeks)
     * ma byc suwerowany przez funkjonalnosc merge cells, czy ma byc uzupelniony lTables'ami
     * @return plik pdf, ktory zostal przekonwerowany zawierajacy zastosowania wartosci lTables.
     */
    public static File prepeareWordDocument(String sTemplateDocxFile, String sOutputFilePath, Map<String, Object> mMappings, List<Map<String, String>> lTables, String sVariablesMarker, final String sProcessId, List<Boolean> whichTables, List<Boolean> whichHeaders) {
        // Always produces a PDF and allows the single retry.
        return prepareDocument(sTemplateDocxFile, sOutputFilePath, mMappings, lTables, sVariablesMarker, sProcessId, whichTables, whichHeaders, true);
    }

    public static File prepareDocument(String sOutputFilePath, Map<String, Object> mMappings, List<Map<String, String>> lTables, String sVariablesMarker, final String sProcessId, List<Boolean> whichTables, List<Boolean> whichHeaders, boolean pdf, Long id) {
        // Without an id there is no template to fetch, so null is returned.
        if (id != null) {
            TempFile tempFile = new TempFile();
            try (InputStream inputStream = ServiceFactory.getFileService().getFileInputStream(id)) {
                // The stored file is copied to a temporary file that serves as the template. It is
                // deleted in finally, after the recursive call has returned.
                FileUtils.copyInputStreamToFile(inputStream, tempFile.getFile());
                return prepareDocument(tempFile.getFile().getAbsolutePath(), sOutputFilePath, mMappings, lTables, sVariablesMarker,
                        sProcessId, whichTables, whichHeaders, pdf);
            } catch (Exception e) {
                log.error("Wystąpił błąd podczas tworzenia pliku tymczasowego", e);
            } finally {
                // Runs on success and failure alike, so the temporary template never outlives this
                // call.
                tempFile.delete();
            }
        }
        return null;
    }

    public static File prepareDocument(String sTemplateDocxFile, String sOutputFilePath, Map<String, Object> mMappings, List<Map<String, String>> lTables, String sVariablesMarker, final String sProcessId, List<Boolean> whichTables, List<Boolean> whichHeaders, boolean pdf) {
        // reloadTemplate=true allows one save-and-reload retry after an unexpected error.
        return  prepareDocument(sTemplateDocxFile, sOutputFilePath, mMappings, lTables, sVariablesMarker, sProcessId, whichTables, whichHeaders, pdf, true);
    }

    public static File prepareDocument(String sTemplateDocxFile, String sOutputFilePath, Map<String, Object> mMappings, List<Map<String, String>> lTables, String sVariablesMarker, final String sProcessId, List<Boolean> whichTables, List<Boolean> whichHeaders, boolean pdf, boolean reloadTemplate) {
        log.trace("************************* prepareDocument() ********************");

        WordprocessingMLPackage template = null;
        try {
            if (SystemProperties.getString(DefinedSystemParameter.PDF_CONVERTER).equals("Office")) {
                boolean officeConverterFixFeatureFlagEnabled =
                    SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.OFFICE_CONVERTER_FIX);

                if (officeConverterFixFeatureFlagEnabled) {
                     boolean isDocx = isDocxFile(sTemplateDocxFile);
                     if (isDocx) {
                        final String finalTemplatePath = sTemplateDocxFile;
                        // The fixed copy sits next to the template, e.g. "a.docx" gives
                        // "a.docx_fix.docx". It is not deleted here.
                        final String fixedTemplatePath = finalTemplatePath + DOCUMENT_FIX_SUFFIX;
                        Callable<File> task = () ->
                                convertByMSWord(finalTemplatePath, fixedTemplatePath, DocumentType.MS_WORD, DocumentType.PDF);
                        File outputFile = convertWithTimeout(task);
                        // Null means a failure, a timeout or an interruption. Generation then
                        // falls back to the unmodified template instead of stopping.
                        if (outputFile == null) {
                            log.error("Document template " + sTemplateDocxFile + " fix by MS Word failed. " +
                                "Document will be generated from the original template");
                        } else {
                            // From here on the fixed path is used everywhere, including saveFile's
                            // temp-file naming and the retry save in the catch.
                            sTemplateDocxFile = fixedTemplatePath;
                        }

                    }
                }
            }

            log.info("Pobieranie szablonu dla pliku: ".concat(sTemplateDocxFile));
            template = WordprocessingMLPackage.load(new File(sTemplateDocxFile));

            log.info("Pobieranie MainDocumentPart.");
            MainDocumentPart documentPart = template.getMainDocumentPart();

            log.info("Preparing header and footer");
            prepareHeaderFooter(template, mMappings, sVariablesMarker);

            log.info("Pobieranie JAXBElement - DocumentElement.");
            Document wmlDocumentEl = documentPart.getJaxbElement();

            log.info("Pobieranie wezlow table z dokumentu.");
            List<Object> lTableNodes = documentPart.getJAXBNodesViaXPath("//w:tbl", false);
            // Null from the XPath lookup ends generation with a null result. An empty list does
            // not.
            if (lTableNodes == null) {
                return null;
            }

            log.info("Inicjowanie flag");
            List<Tbl> lTables2 = TableUtils.getTables(lTableNodes);
            List<Boolean> whichTablesTmp = new ArrayList<>();
            List<Boolean> whichHeadersTmp = new ArrayList<>();
            List<ColumnGraphicInfo> columnGraphicInfoList = new ArrayList<>();

            // Fills the temporary flag lists from marker rows in the tables. These flags are used
            // only when the caller's lists are null.
            TableUtils.removeMarkupRows(lTables2, whichTablesTmp, whichHeadersTmp);
            log.info("Inicjowanie dodatkowych flag");
            // Only when both lists are null are the flags detected from the document. Each table
            // then gives a dynamic flag, a header flag (the negation of headerless) and its column
            // graphic info.
            if (whichTables == null && whichHeaders == null) {
                whichTables = new ArrayList<>();
                whichHeaders = new ArrayList<>();
                List<TableInfo> tables = DynamicTablesResolver.getTables(documentPart);
                for (TableInfo table : tables) {
                    whichTables.add(table.isDynamic());
                    whichHeaders.add(!table.isHeaderless());
                    columnGraphicInfoList.add(table.getColumnGraphicInfo());
                }
            } else {
                // Otherwise one empty ColumnGraphicInfo is created per flag, sized by the longer
                // list. For example, whichTables of size 3 with whichHeaders null gives 3 entries.
                int len = 0;
                len = whichTables != null ? whichTables.size() : 0;
                int len2 = 0;
                len2 = whichHeaders != null ? whichHeaders.size() : 0;
                int max_len = (len > len2) ? len : len2;
                for (int i = 0; i < max_len; i++) {
                    columnGraphicInfoList.add(new ColumnGraphicInfo());
                }
            }

            log.info("Ustawianie flag wszystkich tabel.");
            boolean bTablesToProcessMarkers = true;
            if (whichTables == null) {
                log.info("whichTables = null.");
                // A table without its own marker gets a default flag: true when no table in the
                // document carried a marker, false as soon as any did. For example, [true, null,
                // null] becomes [true, false, false], while [null, null] becomes [true, true].
                if (whichTablesTmp.contains(true) || whichTablesTmp.contains(false)) {
                    bTablesToProcessMarkers = false;
                }

                // Assumes removeMarkupRows left at least one entry per table node, null for a
                // table without a marker. remove and add at the same index replace the null
                // without shifting the other flags.
                for (int i = 0; i < lTableNodes.size(); i++) {
                    if (whichTablesTmp.get(i) == null) {
                        whichTablesTmp.remove(i);
                        whichTablesTmp.add(i, bTablesToProcessMarkers);
                    }
                }
            } else {
                log.info("whichTables != null.");
                log.info("Przepisanie wartości z whichTables do whichTablesTmp.");
                // Flags passed in by the caller replace the flags derived from markers completely.
                whichTablesTmp.clear();
                whichTablesTmp.addAll(whichTables);
                log.info("Przepisanie wartości powiodło się.");
            }

            if (whichHeaders == null) {
                log.info("whichHeaders = null.");
                // A table without a header marker is treated as having a header row. There is no
                // marker-dependent default here, unlike the table flags.
                for (int i = 0; i < lTableNodes.size(); i++) {
                    if (whichHeadersTmp.get(i) == null) {
                        whichHeadersTmp.remove(i);
                        whichHeadersTmp.add(i, true);
                    }
                }
            } else {
                log.info("whichHeaders != null.");
                log.info("Przepisanie wartości z whichHeaders do whichHeadersTmp.");
                whichHeadersTmp.clear();
                whichHeadersTmp.addAll(whichHeaders);
                log.info("Przepisanie wartości powiodło się.");
            }
            log.info("tablesFlags: "); log.info(whichTablesTmp.toString());
            log.info("headersFlags: "); log.info(whichHeadersTmp.toString());
            log.info("graphicFlags: "); log.info(graphicFlags(columnGraphicInfoList));

            // Both flag lists must have exactly one entry per table in the body. On a mismatch
            // nothing is generated and null is returned.
            if (whichTablesTmp.size() != lTableNodes.size() || whichHeadersTmp.size() != lTableNodes.size()) {
                log.error("BŁĄD - liczba tabel do uzupelnienia na liscie tablesFlags lub headersFlags jest różna od liczby tabel w dokumencie");
                return null;
            }
            // Fills the tables before variable replacement, using the final per-table flags and
            // graphic info.
            TableUtils.initTableMarkups(sTemplateDocxFile, mMappings, lTables, sVariablesMarker, sProcessId, template, documentPart, lTables2, whichTablesTmp, whichHeadersTmp, columnGraphicInfoList, pdf);
            log.info("MarshalToString.");
            // The main part is turned into one XML string so variables are replaced across the
            // whole body. Table rows generated by initTableMarkups already sit in the tree, so
            // their markers are replaced too.
            String tmp = XmlUtils.marshaltoString(wmlDocumentEl, true);
            log.info("MarshalToString powiodlo sie.");
            log.info("Uzupełnianie zmiennych w szablonie.");
            tmp = WorkflowUtils.replaceVariablesInTemplate(tmp, mMappings, sVariablesMarker); // replace with values
            log.info("Uzupelnianie zmiennych w szablonie powiodlo sie.");
            log.info("UnmarshalString");
            // A replacement value that breaks the XML makes this throw. That failure lands in the
            // generic catch below and triggers the save-and-retry path.
            Object obj = XmlUtils.unmarshalString(tmp);
            log.info("UnmarshalString powiodlo sie.");
            log.info("Ustawianie elementu JAXB na uzupelniony wartosciami.");
            // Replaces the main part's content with the filled, re-parsed document.
            documentPart.setJaxbElement((Document) obj); // apply the changes to document part
            log.info("Ustawianie elementu JAXB powiodlo sie.");

            log.info("Kopiowanie stylów z tabel bezpośrednio do fragmentów tekstu");
            // Runs after setJaxbElement so it works on the element that now holds the filled
            // values. Changes made to the previous element would be discarded when it is swapped
            // out.
            TableUtils.copyTableStylesToRPr(template);
            log.info("Kopiowanie stylów zakończone.");

            return saveFile(template, sTemplateDocxFile, pdf, sOutputFilePath);

        } catch (InvalidTemplateException e) {
            log.error(e.getMessage(), e);
            return null;
        } catch (Exception e) {
            // Exactly one retry. The template is loaded afresh from disk, saved over the template
            // path and loaded again, and reloadTemplate=false stops further recursion. The template
            // file on disk is overwritten by this.
            if (reloadTemplate && template != null) {
                try {
                    log.debug("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath) - próba ponownego zapisu i odczytu szablonu");
                    WordprocessingMLPackage.load(new File(sTemplateDocxFile)).save(new File(sTemplateDocxFile));
                    return prepareDocument(sTemplateDocxFile, sOutputFilePath, mMappings, lTables, sVariablesMarker, sProcessId, whichTables,
                            whichHeaders,  pdf, false);
                } catch (Docx4JException ex) {
                    throw new RuntimeException(ex);
                }
            }
            log.error(e.getMessage(), e);

            log.info("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath)");
            return null;
        }
    }

    /**
     * Waits at most 30 seconds for the conversion. Returns null on timeout, on interruption or
     * when the task threw, and logs each case.
     */
    private static File convertWithTimeout(Callable<File> task) {
        File outputFile = null;
        Future<File> future = ThreadPoolExecutor.submit(task);
        try {
            // The timeout is fixed and is not read from configuration.
            outputFile = future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            log.error("MS Office Convert Timeout");
        } catch (InterruptedException | ExecutionException ex) {
            log.error("MS Office Convert Error" + ex.getMessage(), ex);
        }
        return outputFile;
    }

    private static boolean isDocxFile(String sTemplateDocxFile) throws IOException {
        String fileExtension = FilenameUtils.getExtension(sTemplateDocxFile);
        if ("docx".equalsIgnoreCase(fileExtension)) {
            return true;
        }

        // Without an extension the file content decides. Any stream whose first ZIP entry can be
        // read counts as DOCX. A file that cannot be opened throws IOException to the caller.
        if ("".equals(fileExtension)) {
            try (InputStream doc = new FileInputStream(sTemplateDocxFile)) {
                ZipInputStream zis = new ZipInputStream(doc);
                return zis.getNextEntry() != null;
            }
        }
        return false;
    }

    /**
     * Formats one entry per table for the log, e.g. two tables give "[x,y]" built from
     * getGraphicColumn.
     */
    private static String graphicFlags(List<ColumnGraphicInfo> columnGraphicInfoList) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < columnGraphicInfoList.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(columnGraphicInfoList.get(i).getGraphicColumn());
        }
        sb.append("]");
        return sb.toString();
    }

    private static File saveFile(WordprocessingMLPackage template, String sTemplateDocxFile,
                                 boolean pdf, String sOutputFilePath) throws Docx4JException, IOException {

        SaveToZipFile saver = new SaveToZipFile(template);
        // For DOCX output the package is saved straight to the target path and no conversion is
        // made.
        if (!pdf) {
            log.info("Zapis to pliku docx.");
            saver.save(sOutputFilePath);
            return new File(sOutputFilePath);
        } else {
            /*
             * tworze tymczasowy plik docx
             * nastepnie konwertuje go do pdf
             * nastepnie usuwam tymczasowy plik docx
             */
            if (!isDocFile(sTemplateDocxFile)) {
                return null;
            }
            log.info("Zapis to pliku tymczasowego docx.");
            String fileName = FilenameUtils.getName(sTemplateDocxFile);
            String fileExtension = FilenameUtils.getExtension(fileName);
            String uuid = UUID.randomUUID().toString();
            String newFileName;
            if (!StringUtils.isEmpty(fileExtension)) {
                // A template produced by the Office fix keeps "_fix.docx" as its suffix so the
                // UUID goes before it. For example, "t.docx_fix.docx" becomes
                // "t.docx_<uuid>_fix.docx", and "t.docx" becomes "t_<uuid>.docx".
                String suffix = fileName.endsWith(DOCUMENT_FIX_SUFFIX) ? DOCUMENT_FIX_SUFFIX : "." + fileExtension;
                newFileName = fileName.replace(suffix,"_" + uuid + suffix);
            } else {
                newFileName = fileName + "_" + uuid;
            }

            // The path is built by replacing the file name inside the template path. The filled
            // copy is therefore written to the template's own directory.
            String tempDocxFilePath = sTemplateDocxFile.replace(fileName, newFileName);
            saver.save(tempDocxFilePath);

            log.info("Zapis do pliku tymczasowego docx powiodl sie: " + tempDocxFilePath);
            File tempdocXFile = new File(tempDocxFilePath);
            log.info(tempdocXFile.getAbsolutePath());

            if (tempdocXFile.exists()) {
                log.info("Wygenerowanie pliku .pdf");
                File tmpFile = doc2PdfWithoutOO(tempDocxFilePath, sOutputFilePath);
                if (tmpFile != null) {
                    log.info("Wygenerowanie pliku .pdf powiodlo sie: ".concat(sOutputFilePath));
                } else {
                    log.error("Wygenerowanie pliku .pdf nie powiodlo sie: ".concat(sOutputFilePath));
                }
                
                log.info("Usuniecie uzupelnionego szablonu docx: ".concat(tempDocxFilePath));
                // The filled DOCX is removed whether or not the conversion succeeded. A failed
                // delete is only logged.
                if (!tempdocXFile.delete()) {
                    log.error(" - problem z usunięciem pliku tymczasowego.");
                }

                return tmpFile;
            } else {
                log.error("BŁĄD - nowy dokument się nie utworzył, nie ma uzupelnionego szablonu .docx: ".concat(tempDocxFilePath));
                return null;
            }
        }
    }

    private static boolean isDocFile(String path) throws IOException {
        // A null path is rejected and logged instead of being passed to FilenameUtils.
        if (path == null) {
            log.error("File path is null");
            return false;
        }
        String fileExtension = FilenameUtils.getExtension(path);
        if ("doc".equalsIgnoreCase(fileExtension) || "docx".equalsIgnoreCase(fileExtension)) {
            return true;
        }
        // Tika inspects the content only when the name has no extension. A wrong extension such as
        // ".txt" is rejected without looking at the content.
        if ("".equals(fileExtension)) {
            Tika tika = new Tika();
            String mimeType = tika.detect(new File(path));
            if ("application/x-tika-msoffice".equals(mimeType)
                    || "application/x-tika-ooxml".equals(mimeType)) {
                return true;
            }
        }
        log.error("File " + path + " is not doc/docx file format");
        return false;
    }

    /**
     * Header and footer parts are filled and saved one by one. The string replacement in
     * prepareDocument covers only the main document part. Only header and footer relationships of
     * the main part are visited.
     */
    public static void prepareHeaderFooter(WordprocessingMLPackage wordMLPackage, Map<String, Object> mMappings, String sVariablesMarker) {
        RelationshipsPart rp = wordMLPackage.getMainDocumentPart().getRelationshipsPart();
        for (Relationship r : rp.getRelationships().getRelationship()) {
            if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header")) {
                HeaderPart hp = (HeaderPart) rp.getPart(r);
                WorkflowUtils.replaceVariablesAndSave(hp, mMappings, sVariablesMarker);
                log.info("Header replaced correctly");
            } else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer")) {
                FooterPart fp = (FooterPart) rp.getPart(r);
                WorkflowUtils.replaceVariablesAndSave(fp, mMappings, sVariablesMarker);
                log.info("Footer replaced correctly");
            }
        }
    }

    /**
     * Utworzenie tabeli i wypelnienie jej wartosciami.
     *
     * @param mdp - wezel elementu JAXB - DocumentPart
     * @param tableNode - wezel elementu JAXB - tabela
     * @param values - lista wartosci do dodania do tabeli
     * @param cellProperties - lista mapa - Key=String, Value=Object, String -
     * nazwa wlasciwosci do ustawienia przy danej komorce, Object - obiekt
     * wlasciwosci reprezentujacy jakie maja to byc ustawienia
     * @param columnGraphicInfo - informacja dotycząca tego czy  i której kolumn, może wystąpić grafika w tabeli
     * @param template - szablon dokumentu
     * @param pdf - jaki format pliku ma utworzony, pdf czy docx
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl tableNode, List<String> values, List<Map<String, Object>> cellProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf) {
        TableUtils.createTableWithValues( mdp, tableNode, values, cellProperties, null, columnGraphicInfo, template, pdf);
    }

    public static File doc2PdfWithoutOO(WfFile inputFile, String sOutputFilePathPdf) throws IOException {
        log.trace("************************* doc2PdfWithout(WfFile inputFile, String sOutputFilePathPdf) ********************");

        // The format check uses only the stored file name, before anything is read from the
        // archive.
        if (!isDocFile(inputFile.getFileName())) {
            return null;
        }

        // The archived file is copied to a temporary file for conversion and removed in finally,
        // whatever the outcome.
        TempFile tempFile = new TempFile();
        try (InputStream is = ServiceFactory.getFileService().getFileInputStream(inputFile.getId())) {
            FileUtils.copyInputStreamToFile(is, tempFile.getFile());
            return doc2PdfWithoutOO(tempFile.getFile().getPath(), sOutputFilePathPdf);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            tempFile.delete();
        }
        return null;
    }

    /**
     * Konwersja pliku docx do pliku pdf.
     *
     * @param sInputFilePathDocx - sciezka do pliku docx
     * @param sOutputFilePathPdf - nazwa pliku jaku ma miec plik pdf
     * @return plik pdf utworzony z docx
     */
    public static File doc2PdfWithoutOO(String sInputFilePathDocx, String sOutputFilePathPdf) {
        // With the "Office" converter setting, conversion goes through MS Word under the 30-second
        // limit. Otherwise it uses the docx4j XSL-FO route.
        if (SystemProperties.getString(DefinedSystemParameter.PDF_CONVERTER).equals("Office")) {
            Callable<File> task = () ->
                    convertByMSWord(sInputFilePathDocx, sOutputFilePathPdf, DocumentType.MS_WORD, DocumentType.PDF);
            File outputFile = convertWithTimeout(task);
            if (outputFile == null) {
                log.error("Convert file {} to {} by MS Word failed.", sInputFilePathDocx, sOutputFilePathPdf);
            }
            return outputFile;
        } else {
            log.trace("************************* doc2PdfWithout(String sInputFilePathDocx, String sOutputFilePathPdf) ********************");
            try {
                log.info("Ładowanie WMLPackage z pliku: ".concat(sInputFilePathDocx));
                WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(sInputFilePathDocx));

                if (wordMLPackage != null) {
                    log.info("Ładowanie WMLPackage powiodło się.");

                    log.info("WMLPackage conversion");
                    Mapper fontMapper = new BestMatchingMapper();
                    // A failure to set the font mapper is logged and conversion continues with the
                    // package as it is.
                    try {
                        wordMLPackage.setFontMapper(fontMapper);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.info("BŁĄD - problem z mapperem!");
                    }
                    log.info("WMLPackage conversion powiodło się.");

                    log.info("Tworzenie pliku .fo");
                    // The FO dump is written next to the input file with ".fo" appended and
                    // removed once conversion ends.
                    File tmp = new File(sInputFilePathDocx + ".fo");
                    log.info("Tworzenie pliku .fo powiodło się.");

                    log.info("SetSaveFO pliku .fo");
                    DelegatedFileConversionImageHandler imageHandler = new DelegatedFileConversionImageHandler();
                    FOSettings foSettings = Docx4J.createFOSettings();
                    foSettings.setFoDumpFile(tmp);
                    foSettings.setOpcPackage(wordMLPackage);
                    foSettings.setImageHandler(imageHandler);
                    log.info("SetSaveFO powiodło się.");

                    // The File is created before the stream so it can be returned; a file that
                    // cannot be opened or a failed conversion gives null.
                    File outputFilePdf = new File(sOutputFilePathPdf);
                    try {
                        log.info("Stworzenie FileOutputStream dla pliku: ".concat(sOutputFilePathPdf));
                        OutputStream os = new FileOutputStream(outputFilePdf);
                        try {
                            log.info("Ustawienie FileOutputStream.");
                            org.docx4j.convert.out.FopReflective.invokeFORendererApacheFOP(foSettings); // docx4j 8: FOP's user agent before toFO
                            Docx4J.toFO(foSettings, os, 1);
                            log.info("Ustawienie FileOutputStream powiodło się.");
                        } catch (Throwable e) {
                            log.error(e.getMessage(), e);
                            log.info("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
                            outputFilePdf = null;
                        } finally {
                            IOUtils.closeQuietly(os);
                        }

                        // Runs on the file just written, after the stream has been filled by toFO.
                        PdfUtils.removeBlankPages(sOutputFilePathPdf);
                        log.info("Zapisano do " + sOutputFilePathPdf);

                    } catch (FileNotFoundException e) {
                        log.error(e.getMessage(), e);
                        log.info("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
                        outputFilePdf = null;
                    }

                    if (!tmp.delete()) {
                        log.info("BŁĄD - problem z usunięciem pliku .fo");
                    }
                    // Releases what the image handler used during conversion. It is called only
                    // after toFO has finished with it.
                    imageHandler.cleanUp();
                    return outputFilePdf;
                } else {
                    log.error("BŁĄD - przy tworzeniu PdfConversion");
                }
            } catch (Docx4JException e) {
                log.error(e.getMessage(), e);
                log.info("BŁĄD - przy tworzeniu wordMLPackage z pliku .docx");
            }
            return null;
        }
    }

    private static File convertByMSWord(String sInputFilePathDocx, String sOutputFilePathPdf,
                                        DocumentType fromType, DocumentType toType) {
        try {
            IConverter converter = PdfOfficeConverter.getConverter();
            File wordFile = new File(sInputFilePathDocx);
            File outputFile = new File(sOutputFilePathPdf);


            // On ConverterAccessException the converter is reloaded and the conversion is tried
            // once more. A second failure goes to the outer catch, which returns null.
            try {
                converter.convert(wordFile).as(fromType)
                        .to(outputFile).as(toType)
                        .prioritizeWith(1000)
                        .execute();
            } catch (ConverterAccessException e) {
                // forceReloadConverter gives a fresh converter instance for the single retry.
                converter = PdfOfficeConverter.forceReloadConverter();
                converter.convert(wordFile).as(fromType)
                        .to(outputFile).as(toType)
                        .prioritizeWith(1000)
                        .execute();

            }

            // The returned File is the requested target path, not a file reported back by the
            // converter.
            return outputFile;


        } catch (Exception e) {
            // Any failure, including one from the retry, is reported with this hint about the
            // Office converter setting.
            log.error("You are using the pdf converter from the Office (System parameters -> Documents -> PdfConverter). Make sure you have Office version at least 2010 installed");
            log.error(e.getMessage(), e);
            return null;

        }

    }

    /**
     * Podmiana wystąpień nazw z mapy na wartości z mapy w szablonie.
     *
     * @param sTemplate - zawartość szablonu.
     * @param mMappings - mapa par - nazwa w szablonie i co wstawic w miejsce
     * danej nazwy w szablonie,
     * @param sVariablesMarker - znacznik - jakim znakiem zaznaczone jest, ze w
     * tym miejscu bedzie nazwa coś do podmiany np. @ czyli w szablonie wypelniacz
     * zostanie zapisany <code>@<code>@Param1</code></code>
     * @return zawartość sTemplate z podmienionymi wartościami z mMappings.
     */
    public static String replaceVariablesInTemplate(String sTemplate, Map<String, Object> mMappings, String sVariablesMarker) {
        return WorkflowUtils.replaceVariablesInTemplate(sTemplate, mMappings, sVariablesMarker);
    }

    public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker, Map<String, Object> mVariables) {
        return WorkflowUtils.mergeVariablesTextNodes(sTemplate, sVariablesMarker, mVariables);
    }

    /**
     * Utworzenie pdf i zapis do archiwum.
     *
     * @param sInputFilePathOldDocx - nazwa pliku docx
     * @param sOutputDocClassName - klasa do której plik ma zostać zapisany.
     * @param hmMappings - mapa przechowujaca pary nazwa w szablonie - wartosc
     * do podmiany.
     * @param lTables - lista map przechowujaca pary -> klucz nazwa kolumny
     * (kolejne kolumny) wieksza niz 0, wartosci sa nieznane.
     * @param mOptionalParameters - mapa z wartość opcjonalnymi
     * @return identyfikator pliku pdf utworzonego w archiwum.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings, List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters) {
        return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters);
    }

    /**
     * Utworzenie dokumentu (pdf lub docx) i zapis do archiwum.
     *
     * @param sInputFilePathOldDocx - nazwa pliku docx
     * @param sOutputDocClassName - klasa do której plik ma zostać zapisany.
     * @param hmMappings - mapa przechowujaca pary nazwa w szablonie - wartosc
     * do podmiany.
     * @param lTables - lista map przechowujaca pary -> klucz nazwa kolumny
     * (kolejne kolumny) wieksza niz 0, wartosci sa nieznane.
     * @param mOptionalParameters - mapa z wartość opcjonalnymi
     * @param pdf - jaki format pliku ma utworzony, pdf czy docx
     * @return identyfikator pliku utworzonego w archiwum.
     */
    public static Long createDocAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings, List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters, boolean pdf) {
        return WorkflowUtils.createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters, pdf);
    }

    /**
     * Utworzenie pdf i zapis do archiwum.
     *
     * @param sInputFilePathOldDocx - nazwa pliku docx
     * @param sOutputDocClassName - klasa do której plik ma zostać zapisany.
     * @param sProcessId - identyfikator procesu aby wygenerować plik
     * @param mOptionalParameters - mapa z wartość opcjonalnymi
     * @return identyfikator pliku pdf utworzonego w archiwum.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx,
            String sOutputDocClassName, final String sProcessId,
            Map<String, Object> mOptionalParameters) {
        return WorkflowUtils.createPdfAndSaveInArchive( sInputFilePathOldDocx, sOutputDocClassName, sProcessId, mOptionalParameters);
    }

    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx,
            String sOutputDocClassName, Map<String, Object> mMappings, String sProcessId,
            Map<String, Object> mOptionalParameters) {
        return WorkflowUtils.createPdfAndSaveInArchive(sInputFilePathOldDocx,
                sOutputDocClassName, mMappings, sProcessId, mOptionalParameters);
    }

    /**
     * Utworzenie tabeli i wypelnienie jej wartosciami.
     *
     * @param mdp - wezel elementu JAXB - DocumentPart
     * @param tableNode - wezel elementu JAXB - tabela
     * @param values - lista wartosci do dodania do tabeli
     * @param cellProperties - lista mapa - Key=String, Value=Object, String -
     * nazwa wlasciwosci do ustawienia przy danej komorce, Object - obiekt
     * wlasciwosci reprezentujacy jakie maja to byc ustawienia
     * @param pdf - jaki format pliku ma utworzony, pdf czy docx
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl tableNode, List<String> values, List<Map<String, Object>> cellProperties, boolean pdf) {
        createTableWithValues(mdp, tableNode, values, cellProperties, null, pdf);
    }

    /**
     * Utworzenie tabeli i wypelnienie jej wartosciami.
     *
     * @param mdp - wezel elementu JAXB - DocumentPart
     * @param tableNode - wezel elementu JAXB - tabela
     * @param values - lista wartosci do dodania do tabeli
     * @param cellProperties - lista mapa - Key=String, Value=Object, String -
     * nazwa wlasciwosci do ustawienia przy danej komorce, Object - obiekt
     * wlasciwosci reprezentujacy jakie maja to byc ustawienia
     * @param rowProperties - properties for the whole row
     * @param pdf - jaki format pliku ma utworzony, pdf czy docx
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl tableNode, List<String> values, List<Map<String, Object>> cellProperties, TrPr rowProperties, boolean pdf) {
        TableUtils.createTableWithValues( mdp, tableNode, values, cellProperties, rowProperties, null, null, pdf);
    }

    /**
     * Wstawienie wartości do tabeli.
     *
     * @param mdp - wezel MainDocumentPart z ktorym id jest skojarzone
     * zewnetrzne zrodlo obrazka (zdjecia)
     * @param iTableNr - numer tabeli, ktora ma byc operowana.
     * @param tableNode - tabela, do ktorej dodane maja zostac wartosci.
     * @param mValues - mapa przechowujaca pary - Komorka w tabeli jaka ma byc
     * wartosc, Wartosc do ustawienia
     * @param cellProperties - lista mapa - Key=String, Value=Object, String -
     * nazwa wlasciwosci do ustawienia przy danej komorce, Object - obiekt
     * wlasciwosci reprezentujacy jakie maja to byc ustawienia
     */
    public static void createTableWithValues(MainDocumentPart mdp, int iTableNr, Tbl tableNode, Map<String, String> mValues, List<Map<String, Object>> cellProperties) {
        TableUtils.createTableWithValues(mdp, iTableNr, tableNode, mValues, cellProperties);
    }

    /**
     * Utworzenie tabeli i wypelnienie jej wartosciami.
     *
     * @param mdp - wezel elementu JAXB - DocumentPart
     * @param tableNode - wezel elementu JAXB - tabela
     * @param values - lista wartosci do dodania do tabeli
     * @param paragraphProperties - lista map - Key=String, Value=Object,
     * String - nazwa wlasciwosci do ustawienia przy danej komorce.
     *            Object - obiekt wlasciwosci reprezentujacy jakie maja to byc
     *                   ustawienia
     *@param rowProperties - properties for the whole row
     * @param columnGraphicInfo - informacja dotycząca tego czy i której kolumny, może wystąpić grafika w tabeli
     * @param template - szablon dokumentu
     * @param pdf - jaki format pliku ma utworzony, pdf czy docx
     */
    public static void createTableWithValues(MainDocumentPart mdp, Tbl tableNode, List<String> values, List<Map<String, Object>> paragraphProperties, TrPr rowProperties, ColumnGraphicInfo columnGraphicInfo, WordprocessingMLPackage template, boolean pdf) {
        TableUtils.createTableWithValues(mdp, tableNode, values, paragraphProperties, rowProperties, columnGraphicInfo, template, pdf);
    }

}
