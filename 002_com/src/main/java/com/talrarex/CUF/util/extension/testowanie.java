/*
 * Builds and files archive documents. execute turns a process id from a workflow parameter into a
 * PDF from a fixed template and rethrows any failure as unchecked. addDocTester files one text
 * file into the "Faktury" archive a given number of times with generated index values, and only
 * logs failures. The only shared state is the static logger.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class testowanie
{

    public static Logger log = Logger.getLogger(testowanie.class);

    /**
     * Tworzy dokument PDF z szablonu i zapisuje go w archiwum.
     * 
     * @param parameter
     *           - parametr zawierajacy id procesu
     */
    public static void execute(AppParameter parameter)
    {

         // A null the_value fails here, before the try, so that exception is neither logged nor
         // wrapped.
         String processId = parameter.the_value.toString();

        try
         {
         Map<String, Object> v = new HashMap<String, Object>();
         v.put("variablesMarker", "@");
         // The template path and document class are fixed, and "@" marks the variables in the
         // document.
         // A null id means no document was made or archived; it fails like an exception.
         if (PrepeareDoc.createPdfAndSaveInArchive("C:\\docTpl.docx", "klasa",
                  processId, v) == null)
         {
             throw new Exception("Nie utworzono dokumentu z szablonu C:\\docTpl.docx w klasie klasa");
         }
         } catch (Exception e)
         {
         // Failures are logged at error level and rethrown.
         log.error(e.getMessage(), e);
         throw new RuntimeException(e);
         }
    }

    public String addProtectionCondition(String docClassId, String userName)
    {
        // Ignores both arguments, so callers always get an empty condition.
        String sCondition = "";
        return sCondition;
    }

    public static void addDocTester(String howMuch)
    {

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // Non-numeric input throws NumberFormatException, which is logged below; zero or a
            // negative count adds nothing.
            int iHowMuch = Integer.parseInt(howMuch);

            File file = new File(
                    "C:/Users/user/Documents/sample/RFC_CALL_TRANSACTION.txt");

            for (int i = 0; i < iHowMuch; i++)
            {

                String[] asIndicies = new String[5];
                asIndicies[0] = "1=" + i;

                asIndicies[1] = "2=Kod" + i;

                // For example, i=2 gives "3=24.9".
                asIndicies[2] = "3=" + 12.45 * i;

                // For example, i=299 gives Pierwsza, i=300 gives Druga and i=700 gives Trzecia.
                if (i < 300)
                    asIndicies[3] = "4=" + "Pierwsza";
                else if (i < 700)
                    asIndicies[3] = "4=" + "Druga";
                else
                    asIndicies[3] = "4=" + "Trzecia";

                // The date moves forward one day before each format, so document 0 gets tomorrow's
                // date.
                cal.add(Calendar.DATE, 1);
                date = cal.getTime();

                asIndicies[4] = "8=" + sdf.format(date);

                int fileId = ArchiveServices.AddFileToArchive("Faktury",
                        asIndicies, file, "RFC_CALL_TRANSACTION_" + i, "false",
                        "admin");
                // A result of -1 is skipped silently, and the loop goes on.
                if (fileId != -1)
                    log.info("Dodano dokument " + i);
            }
        } catch (Exception e)
        {
            // An exception ends the remaining iterations, but files already added stay in the
            // archive.
            log.error(e.getMessage(), e);
        }

    }

}
