package com.valdador.client.utils;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteToFileHelper {

	private Writer writer;

	private static Logger log = LoggerFactory.getLogger(WriteToFileHelper.class);

	public WriteToFileHelper(String fullPath, String coding, boolean emptyFile) {

		try {
			// The coding argument is ignored, because FileWriter uses the platform default
			// charset. emptyFile true truncates the file; false appends to it.
			writer = new FileWriter(fullPath, !emptyFile);
		} catch (UnsupportedEncodingException e) {
			log.error("Błąd kodowania.", e);
		} catch (FileNotFoundException e) {
			// If opening fails, only a log entry is made and writer stays null, so a later
			// writeLine or closeStream throws NullPointerException.
			log.error("Nie odnaleziono pliku.", e);
		} catch (IOException e) {
			log.error("Błąd I/O.", e);
		}

	}

	public void writeLine(String line) {

		try {
			writer.write(line);
			writer.write(System.lineSeparator());
		} catch (IOException e) {

			// The writer is closed after the first failed write, so later writes to the same
			// helper fail too.
			log.error("Błąd I/O.", e);

			try {
				writer.close();
			} catch (IOException ex) {
				log.error("Problem z zamknięciem strumienia danych.", ex);
			}

		}
	}

	public void closeStream() {
		try {
			writer.close();
		} catch (IOException e) {
			log.error("Problem z zamknięciem strumienia danych.", e);
		}
	}

}
