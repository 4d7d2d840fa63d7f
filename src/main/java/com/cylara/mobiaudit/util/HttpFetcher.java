/*
 * Sends HTTP GET and POST requests through one AndroidHttpClient that all instances share and that
 * initClient builds on first use. A caller sets the URL and, if needed, the body, cookie store,
 * progress listener and encrypt flag. It then calls a text, file or multipart method. GET and the
 * text or zip POSTs go through sendRequest, which returns the entity only for status 200 and
 * otherwise records the status and reason in fields. The ...WithRetry methods repeat an attempt up
 * to three times.
 */
package com.cylara.mobiaudit.util;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpFetcher {
	private static final String TAG = "com.cylara.mobiaudit.util.f";
	/**
	 * Static, so every instance uses the same client; it stays null until initClient runs.
	 */
	private static AndroidHttpClient httpClient;
	/**
	 * Static and shared by all instances: it holds the exception most recently stored by any of
	 * them, and no method here clears it.
	 */
	public static Exception lastException;
	String url;
	String method = "GET";
	private ProgressListener progressListener;
	/**
	 * When set, sendRequest runs each request in a context carrying this store, so cookies the
	 * server sets are kept and sent again; postMultipart does not use it.
	 */
	private CookieStore cookieStore;
	/**
	 * Stays 0 until a response other than 200 arrives, because sendRequest and postMultipart write
	 * it only then; postTextWithRetry reads it to stop retrying.
	 */
	private int statusCode = 0;
	private String responseBody;
	private String reasonPhrase;
	/**
	 * Takes effect only in downloadZipToFile, and only when the application also reports
	 * encryption enabled.
	 */
	private boolean encrypt = false;
	private String body;

	private HttpEntity get(String url) {
		return sendRequest(url, null, false);
	}

	private HttpEntity post(String url, String body) {
		return sendRequest(url, body, true);
	}

	/**
	 * Returns the unread entity of a 200 response, which the caller must read and consume. Any
	 * other status is logged with its body, its code and reason are stored, the entity is consumed
	 * and null is returned. An exception goes to lastException and also yields null, leaving
	 * statusCode and reasonPhrase as they were.
	 */
	private HttpEntity sendRequest(String url, String body, boolean isPost) {
		HttpResponse response = null;
		try {
			initClient();
			HttpRequestBase req = null;
			if (isPost) {
				HttpPost post = new HttpPost(url);
				req = post;
				HttpEntity entity = new StringEntity(body, "UTF-8");
				post.setEntity(entity);
			}
			else {
				req = new HttpGet(url);
			}

			// GET and POST both carry this form Content-Type, whatever the body holds.
			req.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			req.setHeader("Connection", "Keep-Alive");

			if (cookieStore != null) {
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);

				response = httpClient.execute(req, localContext);
			}
			else {
				response = httpClient.execute(req);
			}

			// Only exactly 200 counts as success, so a 201 or 204 takes the error path.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				Log.e(TAG, "HTTP: "
						+ response.getStatusLine().getStatusCode() + "URL: "
						+ url + "\n" + IOUtils.toString(entity.getContent()));
				statusCode = response.getStatusLine().getStatusCode();
				reasonPhrase = response.getStatusLine().getReasonPhrase();
				entity.consumeContent();
				return null;
			}
			else {
				// log the compression ratio when the server reports the original size
				Header originalLength = response.getFirstHeader("Content-Length-Original");
				Header contentLength = response.getFirstHeader("Content-Length");
				if (originalLength != null && contentLength != null) {
					Log.i(TAG, "SI: " + "url=" + url);
					Log.i(TAG, "SI: " + "org=" + originalLength.getValue());
					Log.i(TAG, "SI: " + "zip=" + contentLength.getValue());
					int originalSize = Integer.parseInt(originalLength.getValue());
					int zippedSize = Integer.parseInt(contentLength.getValue());
					// Compression ratio: an original of 1000 bytes sent as 250 gives ratio = 0.75,
					// logged as 75. Non-numeric headers throw here and the request is treated as
					// failed.
					float ratio = 1 - (float) zippedSize / (float) originalSize;
					DecimalFormat df = new DecimalFormat("#.##");
					Log.i(TAG, "SI: " + "r=" + df.format(ratio * 100));
				}
				return response.getEntity();
			}
		}
		catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds the shared client once with the application's user agent: a 30-second connect
	 * timeout, a 90-second socket read timeout, and redirects followed. Later calls keep the
	 * existing client.
	 */
	private void initClient() {
		if (httpClient == null) {
			httpClient = AndroidHttpClient
					.newInstance(MobiAuditApplication.getUserAgent());
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 90000);
			HttpClientParams.setRedirecting(httpClient.getParams(), true);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Posts the multipart entity without the cookie store and returns the body as a string on
	 * status 200. Any other status stores the code and body in statusCode and responseBody and
	 * throws "HTTP <code> <body>". Every exception caught here is stored in lastException and
	 * rethrown, so postMultipartWithRetry can try again.
	 */
	public String postMultipart(MultipartEntity multipartEntity) throws Exception {

		initClient();
		HttpEntity entity = null;
		HttpPost request = null;

		try {
			request = new HttpPost(getUrl());
			request.setHeader("Connection", "keep-alive");
			request.setEntity(multipartEntity);
			final HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			
			String res= null;
			if (statusCode != HttpStatus.SC_OK) {
				entity = response.getEntity();
				res = (IOUtils.toString(entity.getContent()));
				Log.e(TAG, "HTTP: " + statusCode + "URL: "
						+ url + "\n" + res);
				this.statusCode = statusCode;
				this.responseBody = res;
				entity.consumeContent();
				throw new Exception("HTTP "
						+ statusCode + " " + res);

			}
			
			entity = response.getEntity();
			res=(IOUtils.toString(entity.getContent()));
			reasonPhrase = response.getStatusLine().getReasonPhrase();
			entity.consumeContent();
			return res;
		}
		catch (final Exception e) {
			lastException = e;
			e.printStackTrace();
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			throw e;
		}
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Makes up to three attempts with no pause between them and stops at the first true.
	 */
	public boolean downloadWithRetry(final String file) {

		boolean good = false;
		for (int i = 0; i < 3; i++) {
			good = downloadToFile(file);
			if (good) {
				break;
			}
		}
		return good;

	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * An exception from postMultipart moves on to the next attempt, and a normal return breaks
	 * out; after three failures the result stays null.
	 */
	public String postMultipartWithRetry(final MultipartEntity multipartEntity) {
		String result = null;
		for (int i = 0; i < 3; i++) {
			try {
				result = postMultipart(multipartEntity);
			}
			catch (Exception e) {
				lastException = e;
				e.printStackTrace();
				continue;
			}
			break;
		}
		return result;
	}

	public boolean downloadZipWithRetry(final String file) {
		boolean good = false;
		for (int i = 0; i < 3; i++) {
			good = downloadZipToFile(file);
			if (good) {
				break;
			}
		}
		return good;
	}

	/**
	 * Retries on every null from getText, whether the server sent an HTTP error or the request
	 * threw.
	 */
	public String getTextWithRetry() {
		String text = null;
		for (int i = 0; i < 3; i++) {
			text = getText();
			if (text != null) {
				break;
			}
		}
		return text;
	}

	/**
	 * GETs the URL and streams the body into the given path under the external storage directory,
	 * after StorageFiles.ensureParentDir prepares its parent. Returns false if the request fails,
	 * the directory step fails or any later step throws.
	 */
	public boolean downloadToFile(String file) {
		HttpEntity entity = null;
		try {
			entity = get(url);
			if (entity == null)
				return false;
			InputStream in = entity.getContent();
			if (!StorageFiles.ensureParentDir(file)) {
				Log.i(TAG, "WTF: createDirs failed: " + file);
				return false;
			}

			File result = new File(Environment.getExternalStorageDirectory(),
					file);
			OutputStream fout = new FileOutputStream(result);

			// HttpEntity reports a negative length when the size is unknown, so progress is
			// reported only for a known positive size.
			long full_size = entity.getContentLength();

			if (full_size > 0) {
				if (progressListener != null) {
					fout = new ProgressOutputStream(full_size, fout, progressListener);
				}
			}
			IOUtils.copy(in, fout);
			fout.flush();
			fout.close();
			entity.consumeContent();
			return true;
		}
		catch (final Exception e) {
			lastException = e;
			e.printStackTrace();
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}

	}

	/**
	 * A null caused by an exception is retried while statusCode is still 0; an HTTP error sets
	 * both statusCode and reasonPhrase, which ends the loop.
	 */
	public String postTextWithRetry() {
		String text = null;
		for (int i = 0; i < 3; i++) {
			text = postText();
			if (text != null) {
				break;
			}
			if ((statusCode != 0 && reasonPhrase != null)) {
				// the server answered with an HTTP error, stop retrying
				break;
			}
		}
		return text;
	}

	/**
	 * POSTs body and writes the response to the given path under external storage. A Content-Type
	 * starting with application/x-zip-compressed is inflated while copying, and Inflater(true)
	 * expects raw deflate data with no zlib header. A response without a Content-Type header gives
	 * null there; the exception is caught and false is returned.
	 */
	@SuppressLint("NewApi")
	public boolean downloadZipToFile(String file) {
		HttpEntity entity = null;
		OutputStream fout = null;
		try {
			entity = post(url, body);
			if (entity == null)
				return false;
			
			InputStream in;
			if (entity.getContentType().getValue()
					.startsWith("application/x-zip-compressed")) {
				InputStream zin = entity.getContent();
				in = new InflaterInputStream(zin, new Inflater(true));
			}
			else {
				in = entity.getContent();
			}

			if (!StorageFiles.ensureParentDir(file)) {
				Log.i(TAG, "WTF: createDirs failed: " + file);
				entity.consumeContent();
				return false;
			}

			File result = new File(Environment.getExternalStorageDirectory(),
					file);
			// fout stays null unless encrypting; then it keeps the file stream while temp becomes
			// the encrypting wrapper that receives the data.
			OutputStream temp = new FileOutputStream(result);
			if (MobiAuditApplication.getInstance().isEncrypted() && encrypt) {
				// write through an encrypting stream wrapped around the file stream
				fout = temp;
				temp = SecureFileStore.encryptStream(fout);
			}

			IOUtils.copy(in, temp);

			// The wrapper is flushed and closed first; the file stream beneath it is closed
			// separately, and only when encrypting.
			temp.flush();
			temp.close();
			if (fout != null) {
				fout.flush();
				fout.close();
			}
			entity.consumeContent();
			return true;

		}
		catch (final Exception e) {
			lastException = e;
			e.printStackTrace();
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * The fixed hosts of the code are replaced by the base URL in the system property
	 * "mobiaudit.hosts" when it is set (e.g. http://127.0.0.1:8080 for a local test server).
	 */
	public HttpFetcher setUrl(String url) {
		String hosts = System.getProperty("mobiaudit.hosts");
		if (hosts != null && url != null) {
			url = url.replaceFirst("^https://(vendor|portal|manifest-host)\\.example(?=/|$)", hosts);
		}
		this.url = url;
		return this;
	}

	/**
	 * GETs the URL and returns the whole body, decoded with the platform default charset, or null
	 * if the request or the read fails; the entity is consumed on both paths.
	 */
	public String getText() {
		String result;
		HttpEntity entity = get(url);
		if (entity == null) {
			return null;
		}
		try {
			result = (IOUtils.toString(entity.getContent()));
		}
		catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {
					e.printStackTrace();
				}
			}
			return null;
		}

		if (entity != null) {
			try {
				entity.consumeContent();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public HttpFetcher setBody(final String postString) { 
		this.body = postString;
		return this;
	}

	/**
	 * POSTs body and returns the response as text, inflating it first when the Content-Type marks
	 * it as zip-compressed, as downloadZipToFile does; any failure returns null.
	 */
	@SuppressLint("NewApi")
	public String postText() {
		HttpEntity entity = null;
		try {
			entity = post(url, body);
			if (entity == null) {
				return null;
			}
			
			InputStream in;
			if (entity.getContentType().getValue()
					.startsWith("application/x-zip-compressed")) {
				InputStream zin = entity.getContent();
				in = new InflaterInputStream(zin, new Inflater(true));
			}
			else {
				in = entity.getContent();
			}


			final String response = (IOUtils.toString(in));
			entity.consumeContent();
			return response;

		}
		catch (final Exception e) {
			lastException = e;
			e.printStackTrace();
			if (entity != null) {
				try {
					entity.consumeContent();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
	}

	public String getUrl() {
		return url;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
