package com.talrarex.util.form;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.enhydra.shark.Shark;

/**
 * Odczytuje wszystkie skrypty Javascript z katalogu
 * {@code scripts/external/desktop} aplikacji aby wstawić ich deklarację do nagłówka
 * formularza.
 */
public class ExternalJavaScripts
{
    /**
     * Ścieżka do katalogu zewnętrznych skryptów.
     */
    private static final String S_SCRIPTS_ROOT = "scripts/external/desktop";

    /**
     * Read once, when the class is loaded; a later change to ClientScripts.Caching only takes
     * effect after a reload.
     */
    private static String cachingType = Shark.getInstance().getProperties().getProperty("ClientScripts.Caching", "NONE");

    /**
     * Wszystkie deklaracje skryptów w jednym ciągu znaków, zakończone
     * pojedynczym końcem wiersza.
     *
     * @param bRecursively Jeśli ustawione na {@code true}, to uwzględnione
     * zostaną skrypty w podkatalogach.
     * @return Deklaracje skryptów w postaci znaczników HTML.
     * @throws java.net.URISyntaxException
     */
    public static String getScriptDeclarations(boolean bRecursively) throws URISyntaxException
    {
        StringBuilder sbResult = new StringBuilder(
                "<!-- Dynamicznie wstawione skrypty JavaScript. Początek. -->\n");


        File fScriptsRootDir = getScriptsRootDir();

        // When the directory is missing or unreadable, an inline alert script is emitted in place
        // of the script tags, so the header markers are always present.
        if (fScriptsRootDir.isDirectory() && fScriptsRootDir.canRead())
        {
            String[] sScriptURIs = getScriptsURIs(fScriptsRootDir.getAbsolutePath(),
                    bRecursively);
            for (String sScriptURI : sScriptURIs)
            {

                sbResult.append("<script type=\"text/javascript\" src=\"");
                sbResult.append(sScriptURI);
                sbResult.append("\"></script>\n");


            }
        }
        else
        {
            sbResult.append("<script type=\"text/javascript\"><!--");
            sbResult.append("alert('Nie udało się dodać skryptów JavaScript z katalogu scripts/external');");
            sbResult.append("//--></script>");
        }
        sbResult.append(
                "<!-- Dynamicznie wstawione skrypty JavaScript. Koniec. -->\n");


        return sbResult.toString();
    }

    /**
     * Pobiera nazwy wszystkich plików z rozszerzeniem {@code js} znajdujące się
     * w podanym katalogu.
     *
     * @param sScriptsDirPath Ścieżka do katalogu ze skryptami Javascript.
     * @param bRecursively Jeśli ustawione na {@code true}, to uwzględnione
     * zostaną w wyniku skrypty w podkatalogach.
     * @return Lista ścieżek do plików posiadających rozszerzenie {@code js},
     * uzupełnionych o parametr zależny od ustawienia buforowania skryptów.
     */
    static List<String> getScriptsPaths(String sScriptsDirPath, boolean bRecursively)
    {
        File fScriptsDir = new File(sScriptsDirPath);
        String[] sScriptFilePaths = fScriptsDir.list();
        // list() returns null for a path that is not a readable directory, and then this line
        // throws NullPointerException.
        List<String> lScriptFilePaths = new ArrayList<String>(sScriptFilePaths.length);
        String parameter = "";
        // TIMESTAMP appends the current time, for example "?_dc=1700000000000", so every call
        // yields new URLs. Any other value except NONE is appended literally, for example
        // "?_dc=v2". NONE adds nothing.
        if (cachingType.equalsIgnoreCase("TIMESTAMP")) {
            parameter = "?_dc=" + System.currentTimeMillis();
        } else if (!cachingType.equalsIgnoreCase("NONE"))
        {
            parameter = "?_dc=" + cachingType;
        }

        for (String sScriptFilePath : sScriptFilePaths)
        {
            StringBuilder sbScriptFilePath = new StringBuilder(sScriptsDirPath);

            // A separator is added only when the directory path does not already end with one,
            // which avoids a doubled separator.
            if (sbScriptFilePath.charAt(sbScriptFilePath.length() - 1) != File.separatorChar)
            {
                sbScriptFilePath.append(File.separatorChar);
            }

            sbScriptFilePath.append(sScriptFilePath);

            File fScript = new File(sbScriptFilePath.toString());
            // A subdirectory is descended into only when bRecursively is set; otherwise it is
            // dropped unless its name ends in ".js".
            if (fScript.isDirectory() && bRecursively)
            {
                lScriptFilePaths.addAll(getScriptsPaths(fScript.getAbsolutePath(),
                        bRecursively));
            }
            else
            {
                if (fScript.getName().endsWith(".js"))
                {
                    lScriptFilePaths.add(fScript.getAbsolutePath() + parameter);

                }
            }
        }

        return lScriptFilePaths;
    }

    /**
     * Katalog z zewnętrznymi skryptami Javascript.
     * 
     * @return Katalog z zewnętrznymi skryptami Javascript.
     */
    private static File getScriptsRootDir() throws URISyntaxException
    {
        StringBuilder sbScriptsDirPath = new StringBuilder(
                ExternalJavaScripts.class.getResource("").toURI().getPath());
        // Cuts the path from "WEB-INF/" onward to reach the web application root. If the class
        // path has no "WEB-INF/", indexOf returns -1 and delete throws.
        sbScriptsDirPath.delete(sbScriptsDirPath.indexOf("WEB-INF/"),
                sbScriptsDirPath.length());
        sbScriptsDirPath.append(S_SCRIPTS_ROOT);
        File fScriptsRoot = new File(
                sbScriptsDirPath.toString().replaceAll(
                Matcher.quoteReplacement("/"), Matcher.quoteReplacement(File.separator)));
        return fScriptsRoot;
    }

    /**
     * Zwraca ścieżki do wszystkich skryptów znajdujących się w podanym
     * katalogu.
     *
     * @param sScriptsDirPath Ścieżka do katalogu ze skryptami Javascript.
     * @return Tablica łańcuchów zawierających adresy URI do skryptów
     * Javascript.
     */
    static String[] getScriptsURIs(String sScriptsDirPath, boolean bRecursively)
    {
        List<String> lScriptFilePaths = getScriptsPaths(sScriptsDirPath, bRecursively);

        String[] sScriptURIs = new String[lScriptFilePaths.size()];

        for (int i = 0; i < lScriptFilePaths.size(); i++)
        {
            String sScriptFilePath = lScriptFilePaths.get(i);

            // Adresy URI zawsze zawierają prawe ukośniki.
            sScriptFilePath = sScriptFilePath.replaceAll(
                    Matcher.quoteReplacement(File.separator), "/");

            // The URI starts at the first "scripts/external/desktop", for example
            // ".../app/scripts/external/desktop/a.js?_dc=x" becomes
            // "scripts/external/desktop/a.js?_dc=x".
            sScriptURIs[i] = sScriptFilePath.substring(
                    sScriptFilePath.indexOf(S_SCRIPTS_ROOT));
        }

        return sScriptURIs;
    }
}
