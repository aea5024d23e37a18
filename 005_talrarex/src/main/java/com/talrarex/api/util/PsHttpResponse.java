/*
 * Captures a servlet's response in memory. The writer and the output stream both write into the
 * ByteArrayOutputStream given to the constructor. Content type, character encoding and status are
 * kept in fields. Header methods and any other methods not overridden go to a proxy that answers
 * with PsHttpRequest.empty, so their calls are dropped.
 */
package com.talrarex.api.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Odpowiedz, ktorej tresc (przez getWriter lub getOutputStream) trafia do podanego strumienia;
 * zapamietuje typ tresci, kodowanie i status, naglowki pomija.
 */
public class PsHttpResponse extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream out;
	private PrintWriter writer;
	private ServletOutputStream stream;
	private String contentType;
	private String characterEncoding = "UTF-8";
	/**
	 * The status starts at 200 and is changed only by setStatus or sendError.
	 */
	private int status = SC_OK;

	public PsHttpResponse(ByteArrayOutputStream out) {
		super((HttpServletResponse) Proxy.newProxyInstance(PsHttpResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> PsHttpRequest.empty(method.getReturnType())));
		this.out = out;
	}

	@Override
	public PrintWriter getWriter() {
		if (writer == null) {
			// The encoding is fixed when the writer is first made, so a later setCharacterEncoding
			// does not affect it. The writer buffers its text, so it must be flushed before the
			// bytes in out are read.
			writer = new PrintWriter(new OutputStreamWriter(out, Charset.forName(characterEncoding)));
		}
		return writer;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (stream == null) {
			// Bytes are written one at a time into memory, so isReady is always true and the write
			// listener is ignored.
			stream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					out.write(b);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	@Override
	public void setContentType(String type) {
		this.contentType = type;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		this.characterEncoding = encoding;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void sendError(int status) {
		// Only the status is recorded; no error body is written.
		this.status = status;
	}

	@Override
	public void sendError(int status, String message) {
		// The message is dropped; only the status is kept.
		this.status = status;
	}

	@Override
	public int getStatus() {
		return status;
	}
}
