/*
 * Replaces a multipart upload request with an in-memory copy in which file parts that DrmClient
 * recognises as encrypted are decrypted. The constructor calls parseRequest, which streams each
 * part from ServletFileUpload into bos and rebuilds the multipart framing using the boundary from
 * the Content-Type header. The result is frozen into one byte array, which both getInputStream and
 * getContentLength report. The whole body is held in memory, and the original stream is consumed
 * during construction, so the wrapper has to be built before anything else reads the request.
 */
package cn.net.calladex.edi.web;

import cn.net.calladex.edi.client.DrmClient;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.fileupload.FileItemIterator;
import cn.net.calladex.fileupload.FileItemStream;
import cn.net.calladex.fileupload.FileUploadException;
import cn.net.calladex.fileupload.ParameterParser;
import cn.net.calladex.fileupload.servlet.ServletFileUpload;
import cn.net.calladex.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DrmRequestWrapper extends HttpServletRequestWrapper {

	public static final byte CR = 0x0D;
	public static final byte LF = 0x0A;
	public static final byte DASH = 0x2D;

	protected static final byte[] STREAM_TERMINATOR = { DASH, DASH };
	protected static final byte[] FIELD_SEPARATOR = { CR, LF };
	protected static final byte[] HEADER_SEPARATOR = { CR, LF, CR, LF };

	protected static final String PARSED_MARK = "___drmparserd___";

	private byte[] boundary = null;
	/**
	 * Collects the rebuilt body; parseRequest is the only writer and the constructor reads it
	 * once.
	 */
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	private final ServletInputStream inputStream;
	private final int contentLength;

	public DrmRequestWrapper(HttpServletRequest request, DrmClient drmClient)
			throws IOException {
		super(request);
		parseRequest(request, drmClient);
		// bos must be complete before this snapshot, because the same array backs both the replay
		// stream and the reported length.
		byte[] data = bos.toByteArray();
		this.inputStream = new DecryptRequestInputStream(data);
		this.contentLength = data.length;
		request.setAttribute(PARSED_MARK, true);
	}

	/**
	 * Reports the size of the rebuilt body, which need not equal the client's Content-Length
	 * because the framing is regenerated and file data may be decrypted.
	 */
	public int getContentLength() {
		return contentLength;
	}

	private void parseRequest(HttpServletRequest request, DrmClient drmClient) throws IOException {
		ServletFileUpload upload = new ServletFileUpload();
		this.boundary = getBoundary(request.getContentType());
		try {
			// 逐项读出multipart内容并重新组装到bos中
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				// Each part is framed as "--" + boundary + CRLF, then its headers, a blank line
				// (CRLF CRLF), the body and a closing CRLF; for boundary "abc" a part starts with
				// "--abc\r\n".
				bos.write(STREAM_TERMINATOR);
				bos.write(boundary);
				bos.write(FIELD_SEPARATOR);
				InputStream stream = item.openStream();

				// Form fields keep only their name; file parts also get filename and Content-Type,
				// and other original part headers are not reproduced.
				bos.write(String.format("Content-Disposition: form-data; name=\"%s\"", item.getFieldName()).getBytes());
				if (item.isFormField()) {
					bos.write(HEADER_SEPARATOR);
					IOUtils.copy(stream, bos);
					bos.write(FIELD_SEPARATOR);
				} else {
					bos.write(String.format("; filename=\"%s\"", item.getName()).getBytes());
					bos.write(FIELD_SEPARATOR);
					
					bos.write(String.format("Content-Type: %s", item.getContentType()).getBytes());
					bos.write(HEADER_SEPARATOR);
					
					byte[] fileHeader = new byte[256]; // 读取256个字节，用于判断是否是密文
					int len = stream.read(fileHeader);
					// An empty file part (read returns -1) gets no body bytes, only the trailing
					// CRLF.
					if (len != -1) {
						// When the first read yields fewer than 256 bytes, the encryption check is
						// skipped and those bytes plus the rest are copied unchanged.
						if (len != 256) {
							byte[] data = new byte[len];
							System.arraycopy(fileHeader, 0, data, 0, len);
							bos.write(data);
							IOUtils.copy(stream, bos); // 首次读取不足256字节时，其余数据原样复制
						} else {
							stream.skip(-256L);
							// With a full 256-byte header, drmClient decides from it whether to
							// decrypt the stream into bos or to copy it as is.
							if (drmClient.isEncrypted(fileHeader)) {
								drmClient.decrypt(stream, bos);
							} else {
								IOUtils.copy(stream, bos);
							}
						}
					}
					bos.write(FIELD_SEPARATOR);
				}
			}
			
			// Closing delimiter "--" + boundary + "--" + CRLF, e.g. "--abc--\r\n".
			bos.write(STREAM_TERMINATOR);
			bos.write(boundary);
			bos.write(STREAM_TERMINATOR);
			bos.write(FIELD_SEPARATOR);

		} catch (FileUploadException e) {
			e.printStackTrace();
			throw new IOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (DrmException e) {
			e.printStackTrace();
			throw new IOException(e);
		}

	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return this.inputStream;
	}

	/**
	 * Splits the Content-Type parameters on ';' or ',' with lower-cased names, so
	 * "multipart/form-data; Boundary=xyz" yields the bytes of "xyz"; returns null when there is no
	 * boundary parameter.
	 */
	private byte[] getBoundary(String contentType) {
		ParameterParser parser = new ParameterParser();
		parser.setLowerCaseNames(true);
		Map<?, ?> params = parser.parse(contentType, new char[] { ';', ',' });
		String boundaryStr = (String) params.get("boundary");

		if (boundaryStr == null) {
			return null;
		}
		byte[] boundary;
		try {
			boundary = boundaryStr.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			boundary = boundaryStr.getBytes(); // Intentionally falls back to
												// default charset
		}
		return boundary;
	}

	/**
	 * Replays the rebuilt body; every call delegates to a ByteArrayInputStream over the
	 * constructor's array.
	 */
	private class DecryptRequestInputStream extends ServletInputStream {

		ByteArrayInputStream bis;

		public DecryptRequestInputStream(byte[] byteArray) {
			this.bis = new ByteArrayInputStream(byteArray);
		}

		public int read() throws IOException {
			return this.bis.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return this.bis.read(b, off, len);
		}

		public long skip(long n) throws IOException {
			return this.bis.skip(n);
		}

		public int available() throws IOException {
			return this.bis.available();
		}

		public void close() throws IOException {
			this.bis.close();
		}

		public boolean markSupported() {
			return this.bis.markSupported();
		}

	}
}
