/*
 * Wraps a download response so that, when the requested file qualifies, the servlet's output is
 * encrypted before it reaches the client. The first getOutputStream call decides whether to
 * encrypt, based on the URL suffix or the Content-Disposition header recorded by addHeader and
 * setHeader. The chosen stream is cached, so headers set after that call do not change the
 * decision. When encrypting, EncrpytOutputStream writes a file header built from either the
 * configured fixed info or the logged-in user's info, then encrypts the body in 16-byte blocks.
 * finishEnrypt must be called after the servlet finishes to write the remaining bytes and close
 * the underlying stream. Failures switch the response to a drmerror.txt attachment that describes
 * the error.
 */
package cn.net.calladex.edi.web;

import cn.net.calladex.edi.api.cmd.GetEncryptInfoResponse;
import cn.net.calladex.edi.client.DrmClient;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.util.ByteCache;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class DrmResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Set only by createOutputStream; while it is null no encryption took place and finishEnrypt
	 * does nothing.
	 */
	private EncrpytOutputStream encrpytOutputStream;
	private ServletOutputStream servletOutputStream; // 根据不同的逻辑分支(是否需要加密),返回不同的对象

	private final DrmFilterConfig drmFilterConfig;
	private final DrmClient drmClient;
	private final String requestURL;
	private final String ipAddr;

	/** 下载文件数据的header */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * When true, every encrypted download uses fixedEncryptHeader and no user lookup is made.
	 */
	private boolean fixedEncrypt = false;
	private FileHeadBuilder fixedEncryptHeader;

	/**
	 * Set once preparing encryption fails; after that addHeader and setHeader drop every header,
	 * so the error attachment's headers stay in place.
	 */
	private boolean error = false;
	private boolean debug = false;

	public DrmResponseWrapper(HttpServletResponse response, DrmFilterConfig drmFilterConfig, DrmClient drmClient,
			String requestURL, String ipAddr) {
		super(response);
		this.drmFilterConfig = drmFilterConfig;
		this.drmClient = drmClient;
		this.requestURL = requestURL;
		this.ipAddr = ipAddr;
		if (drmFilterConfig.getFixedEncryptInfo() != null) {
			this.fixedEncrypt = true;
			DrmFilterConfig.FixedEncryptInfo info = drmFilterConfig.getFixedEncryptInfo();
			this.fixedEncryptHeader = new BasicFileHead(info.getAuthor(), info.getDepartmentId(), info.getSecretLevelId());
		}
		this.debug = drmFilterConfig.isDebug();
	}

	/**
	 * 输出最终结果,即获取OutputStream对象
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// The decision is made once per response; later calls return the same stream.
		if (servletOutputStream == null) {
			boolean doEncrypt = isNeedToEncrypt();
			if (doEncrypt) {
				if (debug) {
					System.out.println("URL[" + this.requestURL + "]需要加密...");
				}

				// Discards anything already buffered so it cannot precede the encrypted file
				// header.
				resetBuffer(); // 清空之前已输出的buffer
				setBufferSize(1024);

				try {
					super.setContentType("application/x-msdownload");
					if (fixedEncrypt) {
						servletOutputStream = createOutputStream(fixedEncryptHeader);
					} else {
						// The user is identified by client IP; with no online user,
						// DrmClientNotLoginException is thrown and the catch turns it into the
						// login message.
						String loginUser = drmClient.getOnlineUserByIpAddr(ipAddr);
						if (loginUser == null) {
							throw new DrmClientNotLoginException();
						}
						// drmClient is asked for encrypt info only on a cache miss, and the result
						// is then kept for that user.
						GetEncryptInfoResponse.EncryptInfo info = EncryptInfoCache.get(loginUser);
						if (info == null) {
							info = drmClient.getEncryptInfo(drmFilterConfig.getAppSymbol(), loginUser);
							EncryptInfoCache.put(loginUser, info);
						}
						BasicFileHead header = new BasicFileHead(info.getAuthorId(), info.getDepartmentId(),
								info.getSecretLevelId());
						servletOutputStream = createOutputStream(header);
					}
				} catch (Exception e) {
					error = true;
					if (drmFilterConfig.isDebug()) {
						System.out.println("URL[" + this.requestURL + "]下载出错了:" + e.getMessage());
					}
					// 出错时改为下载一个错误说明文本（丢弃已写出的文件头）
					resetBuffer();
					// Calls go to super so this class's header overrides, which now ignore headers
					// because error is true, are bypassed.
					super.setContentType("text;charset=UTF-8");
					super.setHeader("Content-disposition", "attachment; filename=drmerror.txt");
					servletOutputStream = new DrmExceptionDescFileOutputStream(super.getOutputStream(), e);
				}
			} else {
				servletOutputStream = super.getOutputStream();
			}
		}
		return servletOutputStream;
	}

	private ServletOutputStream createOutputStream(FileHeadBuilder header) throws InvalidKeyException, DrmException,
			IOException {
		if (debug) {
			System.out.println("[DSM]begin to encrypt...");
		}
		this.encrpytOutputStream = new EncrpytOutputStream(super.getOutputStream(), header);
		// Adapts EncrpytOutputStream to ServletOutputStream; each write, flush and close is passed
		// straight through.
		return new ServletOutputStream() {

			@Override
			public void write(int b) throws IOException {
				encrpytOutputStream.write(b);
			}

			@Override
			public void flush() throws IOException {
				encrpytOutputStream.flush();
			}

			@Override
			public void close() throws IOException {
				encrpytOutputStream.close();
			}

			@Override
			public void write(byte[] b) throws IOException {
				encrpytOutputStream.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				encrpytOutputStream.write(b, off, len);
			}
		};
	}

	/**
	 * 判断是否下载的是文档
	 */
	private boolean isNeedToEncrypt() {
		/* 需要过滤的文件后缀名称集合 */
		Set<String> filterDocSuffixs = drmFilterConfig.getDocSuffixs();

		// Either test suffices: a URL suffix in the set, or a matching Content-Disposition
		// filename.
		return isMatchURL(filterDocSuffixs, requestURL) || isMatchDrmFileStream(filterDocSuffixs);
	}

	/**
	 * 根据URL来判断
	 */
	private boolean isMatchURL(Set<String> filterDocSuffixs, String url) {
		// Unlike isMatchDrmFileStream, an empty suffix set here means no URL matches.
		if (filterDocSuffixs.isEmpty()) {
			return false;
		}
		// For "/docs/plan.pdf" the suffix is "pdf"; it is not lower-cased, so "/docs/plan.PDF"
		// matches only if "PDF" is in the set.
		int pos = url.lastIndexOf(".");
		if (pos != -1 && pos != url.length()) {
			String suffix = url.substring(pos + 1);
			if (filterDocSuffixs.contains(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 依据header中的content-disposition属性来判断
	 */
	private boolean isMatchDrmFileStream(Set<String> filterDocSuffixs) {
		String contentDisposition = headers.get("content-disposition");
		if (contentDisposition != null) {
			if (debug) {
				System.out.println("[DSM]URL:" + this.requestURL);
			}
			// For attachment; filename="Plan.DOCX" the quotes are removed, the text after the last
			// dot is "DOCX", and it is compared as "docx".
			String _contentDisposition = contentDisposition.trim().replaceAll("\"", "");
			int pos = _contentDisposition.lastIndexOf(".");
			if (pos != -1 && pos != _contentDisposition.length()) {
				String suffix = _contentDisposition.substring(pos + 1).toLowerCase();
				if (debug) {
					System.out.println("[DSM]下载文档后缀:" + suffix);
					System.out.println("[DSM]Content-Disposition:" + contentDisposition);
				}
				// With an empty set, any Content-Disposition that contains a dot counts as a
				// document.
				if (filterDocSuffixs.isEmpty()) {
					return true;
				} else {
					if (filterDocSuffixs.contains(suffix)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void addHeader(String name, String value) {
		if (!error) {
			super.addHeader(name, value);
			// Keys are lower-cased so the "content-disposition" lookup works whatever case the
			// servlet used; a repeated name keeps only its last value here.
			headers.put(name.toLowerCase(), value);
		}
	}

	@Override
	public void setHeader(String name, String value) {
		if (!error) {
			// Content-Range is also left out of the recorded headers.
			if (!name.equalsIgnoreCase("Content-Range")) {// Content-Range头不透传
				super.setHeader(name, value);
				headers.put(name.toLowerCase(), value);
			}
		}
	}

	@Override
	public void setContentLength(int len) {
		// The declared length is dropped in every case; an encrypted body begins with an extra
		// header and so would not match it.
		if (debug) {
			System.out.println("[DSM]set content length:" + len + ", ignored.");
		}
	}

	/**
	 * 返回下载文件的header的数据,供filter做文件格式判断时用
	 */
	public Map<String, String> getHeaders() {
		// Returns the live map, not a copy, so callers also see headers recorded later.
		return this.headers;
	}

	/**
	 * Error body: the constructor writes a single message, and every later write from the servlet
	 * is discarded, so the download contains only that message.
	 */
	private class DrmExceptionDescFileOutputStream extends ServletOutputStream {

		private OutputStream out;

		public DrmExceptionDescFileOutputStream(OutputStream out, Exception e) throws IOException {
			this.out = out;
			writeErrorInfo(e);
		}

		private void writeErrorInfo(Exception e) throws IOException {
			if (e instanceof DrmClientNotLoginException) {
				out.write("[DSM]请先登录文档安全客户端!".getBytes("UTF-8"));
			} else {
				out.write(("[DSM]文件下载出错了:" + e.getMessage()).getBytes("UTF-8"));
			}
		}

		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte[] b) throws IOException {
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		}
	}

	/**
	 * 加密
	 */
	private class EncrpytOutputStream extends OutputStream {

		/**
		 * Holds written bytes until a 16-byte block can be taken; whatever remains is encrypted by
		 * writeEncryptedTailer.
		 */
		private ByteCache byteCache = new ByteCache();
		private OutputStream out;
		private final byte[] fileBodyKey;

		public EncrpytOutputStream(OutputStream out, FileHeadBuilder header) throws InvalidKeyException, DrmException,
				IOException {
			this.out = out;
			// 输出文件头
			writeEncryptedHeader(header);
			// The body key is derived from the same header that was just written, and every body
			// block is encrypted with it.
			fileBodyKey = drmClient.generatorFileKey(header);
		}

		public void write(byte[] b) throws IOException {
			if (debug)
				System.out.println("[DSM]write bytes len:" + b.length);
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (debug)
				System.out.println("[DSM]write bytes len:" + len + ", off:" + off);
			// Copies the slice so the cache never shares the caller's buffer.
			byte[] data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
			byteCache.addBytes(data);

			// Data reaches the client only as encrypted 16-byte blocks; bytes still cached wait
			// for later writes or for writeEncryptedTailer.
			if (byteCache.length() >= 16) { // 满16字节后，进行加密，返回结果
				byte[] temp = byteCache.getBytesBySize(16);
				if (debug)
					System.out.println("[DSM]encrypt bytes len:" + temp.length);
				byte[] encryptData = encrypt(temp);
				out.write(encryptData, 0, encryptData.length);
			}

		}

		private byte[] encrypt(byte[] data) throws IOException {
			try {
				return drmClient.encrypt(data, fileBodyKey);
			} catch (Exception e) {
				// The original exception is not attached as cause.
				throw new IOException("[DSM]encrypt file data error");
			}
		}

		private synchronized void writeEncryptedHeader(FileHeadBuilder header) throws IOException {
			try {
				if (debug)
					System.out.println("[DSM]writeEncryptedHeader:" + header.toString());
				byte[] digestHeader = drmClient.digestHeader(header);
				out.write(digestHeader, 0, digestHeader.length);
			} catch (Exception e) {
				throw new IOException("file header create error");
			}
		}

		/**
		 * Encrypts whatever the cache still holds, which may be shorter than 16 bytes; nothing is
		 * written when it is empty.
		 */
		protected synchronized void writeEncryptedTailer() throws IOException {
			// 处理缓存中剩余的文件数据,加密后输出
			byte[] tailer = byteCache.getOtherBytes();
			if (tailer != null && tailer.length > 0) {
				byte[] encryptData = encrypt(tailer);
				out.write(encryptData, 0, encryptData.length);
				out.flush();
				if (debug)
					System.out.println("[DSM]writeEncryptedTailer:" + tailer.length);
			}
		}

		@Override
		public void close() throws IOException {
			// Writes only the tail and leaves the underlying stream open; closeQuitely is what
			// closes it.
			writeEncryptedTailer();
			if (debug)
				System.out.println("[DSM]EncrpytOutputStream close");
		}

		@Override
		public void flush() throws IOException {
			// Does not flush the underlying stream.
			if (debug)
				System.out.println("[DSM]EncrpytOutputStream flush");
		}

		public void closeQuitely() throws IOException {
			if (debug)
				System.out.println("[DSM]EncrpytOutputStream colse quitely.");
			out.close();
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}
	}

	/**
	 * 强制调用outputstream，产生密文
	 * 
	 * @throws IOException
	 */
	public void finishEnrypt() throws IOException {
		// Does nothing unless encryption started; otherwise writes the remaining cached bytes
		// encrypted, then closes the response stream.
		if (encrpytOutputStream != null) {
			encrpytOutputStream.writeEncryptedTailer();
			this.encrpytOutputStream.closeQuitely();
		}
	}

}
