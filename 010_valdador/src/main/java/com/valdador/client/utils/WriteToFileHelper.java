package com.valdador.client.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteToFileHelper {

	private Writer writer;

	private static Logger log = LoggerFactory.getLogger(WriteToFileHelper.class);

	public WriteToFileHelper(String fullPath, String coding, boolean emptyFile) {

		try {
			// The file is written in the charset given by the coding argument.
			// emptyFile true truncates the file; false appends to it.
			writer = new OutputStreamWriter(new FileOutputStream(fullPath, !emptyFile), coding);
		} catch (UnsupportedEncodingException e) {
			log.error("Błąd kodowania.", e);
			throw new UncheckedIOException(e);
		} catch (FileNotFoundException e) {
			// If opening fails, a log entry is made and the error is passed on to the caller.
			log.error("Nie odnaleziono pliku.", e);
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			log.error("Błąd I/O.", e);
			throw new UncheckedIOException(e);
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

			throw new UncheckedIOException(e);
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
