/*
 * Issues authenticated HTTPS GET requests against one host and turns the JSON bodies into
 * caller-chosen types with Gson. The constructor builds a single Apache HttpClient carrying a JSON
 * content-type header, an Api-Token authorization header and one timeout used for connecting,
 * reading and pool leasing; both query methods reuse that client. queryListObjects expects a
 * top-level JSON array and binds each element, while queryForObject binds the whole body to one
 * object. Any status other than 200 becomes an HttpResponseException. close releases the shared
 * client, so it belongs after the last query.
 */
package com.vi.application.apm.dynatrace.dynatraceRestClient;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.apm.dynatrace.DynatraceServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestClient implements Closeable {

	private String controllerFQDN;
	/**
	 * Built once in the constructor and shared by every request, carrying the default headers and
	 * timeouts. Only close releases it.
	 */
	private CloseableHttpClient httpClient;

	/**
	 * The logger category is DynatraceServer's, so this class's messages appear under that name.
	 */
	private static final Logger log = LogManager.getLogger(DynatraceServer.class);

	public RestClient(final String controllerFQDN, final String apiToken) {
		this.controllerFQDN = controllerFQDN;

		final Header contentTypeHeader = new BasicHeader("Content-Type", "application/json");
		final Header auth = new BasicHeader("Authorization", "Api-Token " + apiToken);
		final List<Header> headers = new ArrayList<>();
		headers.add(contentTypeHeader);
		headers.add(auth);
		// The property value is cast to Long, so it must be stored as a Long or a
		// ClassCastException is thrown. It is then narrowed to int milliseconds, so it must fit in
		// an int; for example, 30000 stays 30000.
		final long timeout = (Long) ApplicationServiceProperties.DYNATRACE_HTTP_CONN_TIMEOUT_MILLISECONDS.getValue();
		// The same timeout bounds connecting, waiting on the socket for data and leasing a
		// connection from the pool. Copying DEFAULT keeps every other setting.
		final RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT).setSocketTimeout((int) timeout).setConnectTimeout((int) timeout)
				.setConnectionRequestTimeout((int) timeout).build();
		httpClient = HttpClients.custom().setDefaultHeaders(headers).setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * get all objects for input type fromRelativePath
	 *
	 * @param relativePath
	 * @param typeClass
	 * @param <T>
	 * @return list of all objects extracted from response
	 */
	public <T> List<T> queryListObjects(final String relativePath, Class<T> typeClass) throws Exception {

		HttpGet httpget = new HttpGet("https://" + controllerFQDN + relativePath);
		log.info("executing request " + httpget.getURI());
		CloseableHttpResponse response = null;
		Reader targetReader = null;
		try {
			response = httpClient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			// Only 200 counts as success; any other status, including other 2xx codes such as 204,
			// is thrown with its code and reason phrase. The finally block still closes the
			// response.
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			Gson gson = new Gson();
			// No charset is given, so the body is decoded with the platform default charset.
			targetReader = new InputStreamReader(response.getEntity().getContent());
			List<T> list = new ArrayList<>();
			// The body must be a JSON array; a top-level object or primitive makes getAsJsonArray
			// throw IllegalStateException, which reaches the caller without being logged. An empty
			// array yields an empty list.
			JsonArray jsonArray = new JsonParser().parse(targetReader).getAsJsonArray();
			for (JsonElement element : jsonArray) {
				// Each element is bound on its own, so a three-element array gives a three-item
				// list in the same order.
				list.add(gson.fromJson(element, typeClass));
			}
			return list;
		} catch (IOException ex) {
			log.error("Error executing http request {}: {}", httpget.getURI(), ex);
			throw ex;
		} catch (JsonIOException ex) {
			log.error("Error processing json response stream: {}", ex);
			throw ex;
		} catch (JsonSyntaxException ex) {
			log.error("Error parsing json response content: {}", ex);
			throw ex;
		} finally {
			// The reader is closed before the response. A failure in either close is logged and
			// swallowed, so it never replaces the returned list or the original exception. If the
			// reader close throws, the response close is skipped.
			try {
				if (targetReader != null) {
					targetReader.close();
				}
				if (response != null) {
					response.close();
				}
			} catch (IOException ex) {
				log.error("Error close the response");
			}
		}
	}

	/**
	 * get object for input type fromRelativePath
	 *
	 * @param relativePath
	 * @param typeClass
	 * @param <T>
	 * @return the object extracted from response
	 */
	public <T> T queryForObject(final String relativePath, Class<T> typeClass) throws IOException {

		HttpGet httpget = new HttpGet("https://" + controllerFQDN + relativePath);
		log.info("executing request " + httpget.getURI());
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			Gson gson = new Gson();
			// The whole body is read into a String before binding. An empty body makes Gson return
			// null rather than throw.
			return gson.fromJson(EntityUtils.toString(response.getEntity()), typeClass);

		} catch (IOException ex) {
			log.error("Error executing http request {}: {}", httpget.getURI(), ex);
			throw ex;
		} catch (JsonIOException ex) {
			log.error("Error processing json response stream: {}", ex);
			throw ex;
		} catch (JsonSyntaxException ex) {
			log.error("Error parsing json response content: {}", ex);
			throw ex;
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ex) {
				log.error("Error close the response");
			}
		}
	}

	/**
	 * Errors while closing are logged, not thrown, so close never fails the caller, which suits
	 * try-with-resources.
	 */
	@Override
	public void close() {
		try {
			httpClient.close();
			log.debug("closed connection to {}", controllerFQDN);
		} catch (IOException ex) {
			log.error("failed to close httpClient connection");
		}
	}

}
