/*
 * Streams a response body straight into a file instead of memory, and can resume a partial
 * download. When resuming, the constructor asks the server for the bytes past the current file
 * length and raises the size cap. readResponse then appends or overwrites depending on the status
 * code, reports cumulative progress after each 4 KiB chunk, and deletes the file when the cap is
 * passed or the request is stopped. parse ignores the bytes it receives and returns the file
 * itself.
 */
package com.obtalor.blowfish;

import com.obtalor.blowfish.exception.ConsumeInputStreamError;
import com.obtalor.blowfish.exception.MaxResponseSizeReachedError;
import com.obtalor.blowfish.exception.RequestStoppedError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public abstract class FileRequest extends Request<File> {

	protected File file;
	protected boolean resume;

	public FileRequest(String path, File outputFile, boolean resume, NetworkConfig config) {
		super();
		this.file = outputFile;
		this.resume = resume;
		if (resume && outputFile.exists()) {
			// Asks for everything from the current file length onward; a 1000-byte file yields
			// "Bytes=1000-".
			config.addHeader(new RequestHeader("Range", "Bytes=" + file.length() + "-"));
		}
		setConfig(config);
		setPath(path);
		// Replaces the in-memory default of Request with 50 * 1024 * 1024 = 52,428,800 bytes.
		setMaxResponseBytes(50 * 1024 * 1024);
	}

	@Override
	public File parse(byte[] data, boolean fromCache) {
		// The content is already on disk, so the placeholder array from readResponse is ignored.
		return file;
	}

	@Override
	protected byte[] readResponse(InputStream in, HttpURLConnection connection)
			throws ConsumeInputStreamError, MaxResponseSizeReachedError, RequestStoppedError {

		// Appends only when the server answers with the requested range (206). Otherwise the file
		// is overwritten from the start.
		boolean append;
		try {
			append = resume && file.exists() && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
		} catch (Exception e) {
			throw new ConsumeInputStreamError();
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
		} catch (Exception e) {
			throw new ConsumeInputStreamError();
		}

		try {

			final int chunkSize = 1024 * 4;

			byte[] partialData = new byte[chunkSize];

			int bytesRead;
			try {
				bytesRead = in.read(partialData, 0, chunkSize);
			} catch (Exception e) {
				throw new ConsumeInputStreamError();
			}
			int total = 0;

			while (bytesRead != -1) {
				try {
					out.write(partialData, 0, bytesRead);
				} catch (Exception e) {
					throw new ConsumeInputStreamError();
				}
				total += bytesRead;
				// total starts at zero for each response, so on a resumed download the bytes
				// already in the file do not count toward the cap.
				if (total > maxResponseBytes) {
					// Removes the whole file, including any bytes kept from an earlier partial
					// download.
					file.delete();
					throw new MaxResponseSizeReachedError();
				}
				notifyProgress(total);
				if (stopped.get()) {
					file.delete();
					throw new RequestStoppedError();
				} else {
					try {
						bytesRead = in.read(partialData, 0, chunkSize);
					} catch (Exception e) {
						throw new ConsumeInputStreamError();
					}
				}
			}

			// A one-byte placeholder; callers get the data through parse, which returns the file.
			return new byte[1];
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
