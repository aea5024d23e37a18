/* Stand-in for the workflow platform (see README): searches the full-text indexes of document classes. */
package com.talrarex.util.FullTextSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class SearchFiles {

    /**
     * The documents in the index folders whose text holds the phrase (ignoring case), or with
     * anyWord any of its words; the score is the share of its words found. Best first.
     */
    public static ArrayList<Dokumenty> Search(ArrayList<String> indexPaths, String field, String phrase, boolean anyWord) throws Exception {
        String[] words = phrase.trim().toLowerCase().split("\\s+");
        ArrayList<Dokumenty> found = new ArrayList<Dokumenty>();
        for (String indexPath : indexPaths) {
            File[] entries = new File(indexPath).listFiles((dir, name) -> name.endsWith(".idx"));
            for (File entry : entries == null ? new File[0] : entries) {
                Properties document = IndexFiles.read(entry);
                String text = document.getProperty(field, "");
                String lower = text.toLowerCase();
                int hits = 0;
                for (String word : words) {
                    hits += lower.contains(word) ? 1 : 0;
                }
                if (anyWord ? hits > 0 : lower.contains(phrase.trim().toLowerCase())) {
                    found.add(new Dokumenty(document.getProperty("docclass"), (float) hits / words.length, text,
                            document.getProperty("document"), document.getProperty("file")));
                }
            }
        }
        found.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        return found;
    }
}
