/*
 * Client for a remote project and generator service that talks REST over one pooled Apache
 * HttpClient and reads XML bodies with one shared JAXB context. Each public call resolves a path
 * against baseUri, sends it through execute, which attaches a per-thread HttpClientContext with
 * preemptive basic authentication and the current request config. A 200 answer is unmarshalled
 * into the expected type. Any other outcome goes to handleResponseError, which maps the status and
 * VD_* headers to an exception. Afterwards the response entity is consumed so the pooled
 * connection is released. The timeout setters swap the shared volatile request config, and close
 * runs reset before it shuts the client down.
 */
package com.vd.cc.client.rest;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.Configuration;
import com.vd.communication.data.ConvertModelElementResult;
import com.vd.communication.data.Generator;
import com.vd.communication.data.IdAndName;
import com.vd.communication.data.LoadModelElementResult;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.LoadTargetResult;
import com.vd.communication.data.LoadTargetResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.MetaModelElementDescription;
import com.vd.communication.data.MetaModelElementResult;
import com.vd.communication.data.Option;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.ResultMessageType;
import com.vd.communication.data.ResultType;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.data.VirtualProject;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.PaymentException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.communication.exception.TermsAndConditionException;
import com.vd.transformation.data.TargetInfo;
import com.vd.transformation.data.TargetState;
import com.vd.transformation.data.TransformationRequest;
import com.vd.transformation.data.TransformationResponse;
import com.vd.transformation.data.WriterInfo;
import com.vd.transformation.data.WriterInfoList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jenerateit.util.StringTools;

/**
 * One instance owns one connection pool and one JAXB context for its whole life, and any number of
 * threads may call it at once.
 */
public class CloudConnector implements CloudConnectorI {
	/**
	 * Built from baseUri's host, port and scheme, and reused as the authentication scope, the
	 * auth-cache key and each context's target host.
	 */
	private final HttpHost targetHost;
	private final CloseableHttpClient httpClient;
	/**
	 * The setters replace this immutable config as a whole, and volatile makes the new value
	 * visible to execute on other threads at their next request.
	 */
	private volatile RequestConfig requestConfig;

	private final CredentialsProvider credentialsProvider; 
	
	protected final URI baseUri;
	/**
	 * JAXBContext may be shared between threads, but marshallers and unmarshallers may not, so
	 * each call creates its own.
	 */
	private final JAXBContext context;
	// one HTTP client context per thread and connector
	private final ThreadLocal<HttpClientContext> httpContextThreadLocal = new ThreadLocal<HttpClientContext>();
	
	/**
	 * Timeouts are in milliseconds and connections is the per-route limit, and any failure while
	 * building the client or the JAXB context comes out as an IOException.
	 */
	public CloudConnector(final URI baseUri, final int connectTimeout, final int readTimeout, final int connections, final Credentials credentials) throws IOException {
		this.targetHost = new HttpHost(baseUri.getHost(), baseUri.getPort(), baseUri.getScheme());

		try {

			//Configure the SSL Context Factory for https usage
			final Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
			        .register("http", PlainConnectionSocketFactory.getSocketFactory())
			        .register("https", new SSLConnectionSocketFactory(SSLContexts.custom().useTLS().build()))
			        .build();

			// Only the "http" and "https" schemes are registered, so a baseUri with any other
			// scheme cannot get a connection.
			final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(r);
			// The pool allows five connections beyond the per-route limit: with connections=10
			// there are 10 to this host and 15 in total.
			connectionManager.setMaxTotal(connections + 5);
			connectionManager.setDefaultMaxPerRoute(connections);

			// Configure keep alive
			final ConnectionKeepAliveStrategy ckas = new ConnectionKeepAliveStrategy() {

				// Reads the "timeout" parameter of a Keep-Alive header as seconds and returns
				// milliseconds. Values that do not parse are skipped, and the loop goes on to the
				// next element.
				public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
					// Honor 'keep-alive' header
					final HeaderElementIterator it = new BasicHeaderElementIterator(
							response.headerIterator("Keep-Alive"));
					while (it.hasNext()) {
						final HeaderElement he = it.nextElement();
						final String s = he.getName();
						if ((s != null) && s.equalsIgnoreCase("timeout")) {
							try
							{
								// For example, "Keep-Alive: timeout=30" gives 30 * 1000 = 30000
								// ms.
								return Long.parseLong(he.getValue()) * 1000;
							}
							catch(NumberFormatException ex) {
							// ignore
							}
						}
					}
					// Without a usable timeout parameter, an idle connection is kept for 5000 ms.
					return 5 * 1000;
				}


			};

			// create the credential provider
			credentialsProvider = new BasicCredentialsProvider();
			// The credentials apply only to this host and port, in any realm.
			credentialsProvider.setCredentials(new AuthScope(this.targetHost.getHostName(), this.targetHost.getPort(), AuthScope.ANY_REALM), credentials);

			// create the HTTP client
			this.httpClient = HttpClientBuilder
					.create()
					.setConnectionManager(connectionManager)
					.setKeepAliveStrategy(ckas)
					.setDefaultCredentialsProvider(credentialsProvider)
					.build(); 

			// configure request parameters
			this.requestConfig = RequestConfig.custom().setAuthenticationEnabled(true).setConnectionRequestTimeout(readTimeout)
			.setSocketTimeout(readTimeout).setConnectTimeout(connectTimeout).build();

		} catch (Exception ex) {
			// TLS context errors also end up here, wrapped together with everything else.
			throw new IOException("Error while setup HTTP Client", ex);
		}

		this.baseUri = baseUri;

		try {
			// Only the classes listed here can be marshalled or unmarshalled. A new request or
			// response type must be added, or (un)marshalling of it will fail.
			this.context = JAXBContext.newInstance(
					StackTraceElement.class,
					TargetInfo.class,
					TargetState.class,
					TransformationRequest.class,
					TransformationResponse.class,
					WriterInfo.class,
					WriterInfoList.class,
					Configuration.class,
					ConvertModelElementResult.class,
					Error.class,
					Generator.class,
					IdAndName.class,
					LoadModelElementResult.class,
					LoadResult.class,
					LoadResultList.class,
					LoadTargetResult.class,
					LoadTargetResultList.class,
					Messages.class,
					MetaModelElementDescription.class,
					MetaModelElementResult.class,
					Option.class,
					Project.class,
					ProjectList.class,
					ResultMessageType.class,
					ResultType.class,
					TransformationResult.class,
					VirtualProject.class
					);

		} catch (JAXBException e) {
			e.printStackTrace();
			throw new IOException("Error while create JAXB context", e);
		}
	}
	
	@Override
	public void close() throws IOException {
		if (this.httpClient != null) {
			// reset() sends a DELETE on project/ over this client, so it has to run before the
			// client is closed. If it throws, the client is closed all the same.
			try {
				this.reset();
			} finally {
				this.httpClient.close();
			}
		}
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		// Copying keeps every other setting. The new value reaches all threads because execute
		// sets the config on the context before each request.
		this.requestConfig = RequestConfig.copy(this.requestConfig).setConnectTimeout(timeout).build();
	}

	@Override
	public void setReadTimeout(int timeout) {
		// The read timeout covers both the wait for a pooled connection and the socket read, as it
		// does in the constructor.
		this.requestConfig = RequestConfig.copy(this.requestConfig).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
	}

	@Override
	public ProjectList getProjects()
			throws CloudConnectorException, SecurityException, IOException {

		URI path = this.baseUri.resolve("project/");
		HttpGet get = new HttpGet(path);
		get.setHeader("Accept", "application/xml");

		HttpResponse resp = this.execute(get);
		
		try {
		
			// A non-200 status, or a 200 whose body is not a ProjectList, goes on to
			// handleResponseError. That method always throws, so the return null after it only
			// satisfies the compiler.
			if (resp.getStatusLine().getStatusCode() == 200) { 

				Unmarshaller unmarshaller = this.context.createUnmarshaller();
				Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
				if (ProjectList.class.isInstance(o)) {
					return ProjectList.class.cast(o);
				}
				
				
			} 
			this.handleResponseError(resp);
			return null;

		} catch (DataNotAvailableException e) {
			throw new IOException(e);
		} catch (JAXBException e) {
			throw new IOException(e);
		} finally {
			// Consuming the entity gives the connection back to the pool, and it runs after a
			// successful unmarshal as well as after any exception.
			EntityUtils.consume(resp.getEntity());
		}

	}

	@Override
	public void startTransaction(Long projectId)
			throws TermsAndConditionException, PaymentException,
			CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {

		// Sends a POST with no body to project/{id}/: for example, id 42 gives project/42/.
		URI path = this.baseUri.resolve("project/".concat(projectId.toString()).concat("/"));
		
		HttpPost post = new HttpPost(path);
		
		HttpResponse resp = this.execute(post);
		try {
			if (resp.getStatusLine().getStatusCode() == 200) { // we expect only success
				return;
			} 

			// Other statuses become typed exceptions, for example 402 becomes PaymentException and
			// 420 becomes TermsAndConditionException.
			this.handleResponseError(resp);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	@Override
	public LoadResultList load(Long projectId, Long generatorId,
			InputStream model) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {

		// For projectId 42 and generatorId 7 the path is project/42/7/.
		URI path = this.baseUri.resolve("project/".concat(projectId.toString()).concat("/").concat(generatorId.toString()).concat("/")); 

		HttpPut put = new HttpPut(path);
		
		put.setHeader("Accept", "application/xml");
		// A length of -1 means unknown, so HttpClient streams the model with chunked transfer
		// instead of buffering it.
		put.setEntity(new InputStreamEntity(model, -1L));
		
		final HttpResponse resp = this.execute(put);
		try {
			if (resp.getStatusLine().getStatusCode() == 200) { 

				Unmarshaller unmarshaller = this.context.createUnmarshaller();
				Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
				if (LoadResultList.class.isInstance(o)) {
					return LoadResultList.class.cast(o);
				}

			} 

			this.handleResponseError(resp);

			return null;

		} catch (JAXBException e) {
			throw new IOException(e);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	/**
	 * Returns the value of the first header whose name matches without regard to case, so
	 * "Location" matches "location". It returns null when there are no headers or none match, and
	 * an unusable name throws.
	 */
	private static String getSingleHeader(final Header[] headers, final String name) {
		if (!StringTools.isText(name)) {
			throw new IllegalArgumentException("Can not find an HTTP header with an invalid name");
		}

		if (headers == null || headers.length == 0) {
			return null;
		}
		String headerValue = null;

		for (Header header: headers) {
			if (header.getName().compareToIgnoreCase(name) == 0) {
				headerValue = header.getValue();
				break;
			}
		}

		return headerValue;
	}

	/**
	 * A Location header that is not a valid URI throws a RuntimeException, which escapes from
	 * handleResponseError before any status is mapped.
	 */
	protected static URI getLocation(Header[] headers) {
		final String header = getSingleHeader(headers, "location");
		if (header != null) {
			try {
				return new URI(header);
			} catch (URISyntaxException e) {
				throw new RuntimeException("Error while convert the location header into an URI", e);
			}
		}
		return null;
	}

	/**
	 * The first call on a thread builds that thread's context, and later calls on the same thread
	 * reuse it. The caller must consume or close the returned response to free its pooled
	 * connection.
	 */
	protected CloseableHttpResponse execute(HttpRequestBase request) throws ClientProtocolException, IOException {
		
		// get context
		HttpClientContext context = this.httpContextThreadLocal.get();
		// create context if needed
		if (context == null) {
			
			context = new HttpClientContext();
			// Set the target host
		    context.setTargetHost(this.targetHost);
		    // set credentials
		    context.setCredentialsProvider(this.credentialsProvider);
		    
		    // Add AuthCache to the execution context
		    final AuthCache authCache = new BasicAuthCache();
		    // With a BasicScheme already cached for the host, the credentials are sent with the
		    // first request, without waiting for a 401 challenge.
		    authCache.put(this.targetHost, new BasicScheme());
		    context.setAuthCache(authCache);
		    
		    // save the context 
		    this.httpContextThreadLocal.set(context);
			
		}
		
		// set request config, on every call so that the setters count
		context.setRequestConfig(this.requestConfig);
		return this.httpClient.execute(request, context);
	}

	/**
	 * SneakyThrows lets this method throw the checked PaymentException, TermsAndConditionException
	 * and CloudConnectorException without declaring them. Every path ends in a throw, so it never
	 * returns normally.
	 */
	@SneakyThrows
	protected void handleResponseError(HttpResponse resp)
			throws DataNotAvailableException {
		final int sc = resp.getStatusLine().getStatusCode();
		URI location = getLocation(resp.getAllHeaders());

		if(location != null) {
			location = this.baseUri.relativize(location);
		}

		// Only 401, 402, 410 and 420 get dedicated exceptions. Every other status, including 200,
		// falls through to the header-based CloudConnectorException.
		switch (sc) {
		case 401:
			throw new SecurityException(
					"You could not be authenticated at virtual developer, please provide valid user credentials ant try again");
		case 402:
			throw new PaymentException();
		case 410:
			throw new DataNotAvailableException(
					"The server could not provide the requested data any more. This temporary data were deleted by the server in the meantime and could not be recreated",
					location);
		case 420:
			throw new TermsAndConditionException();
		}

		String errorMsg = null;
		Long errorId = null;
		int infos = 0;
		int warnings = 0;
		int errors = 0;

		// Header names must match exactly, case included. The numeric ones go through parseLong or
		// parseInt, so a non-numeric value throws NumberFormatException.
		for (Header header: resp.getAllHeaders()) {
			if ("VD_ERROR_ID".compareTo(header.getName()) == 0) {
				errorId = Long.parseLong(header.getValue());
			} else if ("VD_INFOS".compareTo(header.getName()) == 0) {
				infos = Integer.parseInt(header.getValue());
			} else if ("VD_WARNINGS".compareTo(header.getName()) == 0) {
				warnings = Integer.parseInt(header.getValue());
			} else if ("VD_ERRORS".compareTo(header.getName()) == 0) {
				errors = Integer.parseInt(header.getValue());
			} else if ("VD_ERROR_MSG".compareTo(header.getName()) == 0) {
				errorMsg = header.getValue();
			}
		}

		StringBuilder sb = new StringBuilder();
		// A VD_ERROR_MSG header replaces the whole message. Otherwise the message is, for example,
		// "Server respond unexpected error code 500, Internal Server Error", a newline, then the
		// body lines joined with no separator.
		if (errorMsg != null) {
			sb.append(errorMsg);
		} else {
			sb.append("Server respond unexpected error code ")
			.append(resp.getStatusLine().getStatusCode())
			.append(", ").append(resp.getStatusLine().getReasonPhrase());
			sb.append("\n").append("Server error message: ");
			// The body is read with the platform default charset. A stream that is already
			// consumed or fails to read is ignored, so the exception is still thrown with what was
			// gathered.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (IllegalStateException | IOException ignored) {
			}
		}

		// When the headers are absent, the counts stay 0 and errorId stays null.
		throw new CloudConnectorException(sb.toString(), infos, warnings, errors, errorId);
	}

	@Override
	public void reset() throws CloudConnectorException,
			SecurityException, IOException {

		// Deletes everything under project/, and close sends this DELETE before it shuts the
		// client down.
		URI path = this.baseUri.resolve("project/");
		
		HttpDelete delete = new HttpDelete(path);
		
		final HttpResponse resp = this.execute(delete);
		
		try {
			if (resp.getStatusLine().getStatusCode() == 200) {
				return;
			} 

			this.handleResponseError(resp);
		} catch (DataNotAvailableException e) {
			// A 410 here is wrapped as an IOException because reset does not declare
			// DataNotAvailableException.
			throw new IOException(e);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	@Override
	public TransformationResult transform(Long projectId, Long generatorId,
			URI target, TransformationRequest request, InputStream oldContent)
					throws CloudConnectorException, DataNotAvailableException,
					TargetNotCachedException, SecurityException, IOException {

		// A relative target is appended to the generator path: "src/A.java" with ids 42 and 7
		// gives project/42/7/src/A.java. An absolute target URI replaces the path entirely.
		URI path = this.baseUri.resolve("project/".concat(projectId.toString()).concat("/").concat(generatorId.toString()).concat("/")).resolve(target); 

		try {
			// The multipart body carries an XML "request" part and, only when oldContent is given,
			// a binary "content" part.
			MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();

			// request
			StringWriter writer = new StringWriter();
			this.context.createMarshaller().marshal(request, writer);
			writer.flush();
			writer.close();
			mpeb.addTextBody("request", writer.toString(), ContentType.APPLICATION_XML);

			// content
			if (oldContent != null){
				// When this part is left out, the server may reply 412 if it no longer holds the
				// target.
				mpeb.addBinaryBody("content", oldContent);
			}

			HttpPut put = new HttpPut(path);
			put.setHeader("Accept", "application/xml");
			put.setEntity(mpeb.build());
			HttpResponse resp = this.execute(put);
			
			try {
			
				if (resp.getStatusLine().getStatusCode() == 200) { 

					Unmarshaller unmarshaller = this.context.createUnmarshaller();
					Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
					if (TransformationResult.class.isInstance(o)) {
						return TransformationResult.class.cast(o);
					}

				} else if (resp.getStatusLine().getStatusCode() == 412) { // precondition failed -> data cache altered

					// The exception carries the full request path, so the caller can retry the
					// same call with oldContent set.
					throw new TargetNotCachedException("The target is not cached on server side any more, please recall the action and send the content with the action", path);

				}

				this.handleResponseError(resp);
			} finally {
				EntityUtils.consume(resp.getEntity());
			}

			// Reached only in theory, because every non-returning path above ends in
			// handleResponseError, which always throws.
			return null;

		} catch (JAXBException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	@Override
	public InputStream getTargetContent(Long projectId, Long generatorId,
			URI target) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {
		
		// The path is built the same way as in transform.
		URI path = this.baseUri.resolve("project/".concat(projectId.toString()).concat("/").concat(generatorId.toString()).concat("/")).resolve(target);
		
		HttpGet get = new HttpGet(path);
		get.setHeader("Accept", "application/octet-stream");

		HttpResponse resp = this.execute(get);
		if (resp.getStatusLine().getStatusCode() == 200) { 
			// On success the entity is not consumed here. The caller owns the returned stream and
			// must close it to release the pooled connection.
			return resp.getEntity().getContent();
		} 
		
		// we closed the content stream here
		try {
			this.handleResponseError(resp);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
		
		return null;

	}

	@Override
	public Messages getErrors(Long projectId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		// A null generatorId asks for project-level messages, so the generator segment is left out
		// of the path.
		return this.getMessages(projectId, null, "error");
	}

	@Override
	public Messages getWarnings(Long projectId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, null, "warn");
	}

	@Override
	public Messages getInfos(Long projectId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, null, "info");
	}

	@Override
	public Messages getErrors(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, "error");
	}

	@Override
	public Messages getWarnings(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, "warn");
	}

	@Override
	public Messages getInfos(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, "info");
	}

	private Messages getMessages(Long projectId, Long generatorId,
			String type) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {


		// For (42, null, "warn") this gives project/42?type=warn, and for (42, 7, "error") it
		// gives project/42/7?type=error, both without a trailing slash.
		URI path = this.baseUri.resolve("project/".concat(projectId.toString()).concat(generatorId != null ? "/".concat(generatorId.toString()) : "").concat("?type=").concat(type)); 

		HttpGet get = new HttpGet(path);
		get.setHeader("Accept", "application/xml");
		
		HttpResponse resp = this.execute(get);
		
		try {
			if (resp.getStatusLine().getStatusCode() == 200) { 

				Unmarshaller unmarshaller = this.context.createUnmarshaller();
				Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
				if (Messages.class.isInstance(o)) {
					return Messages.class.cast(o);
				}
			} 

			this.handleResponseError(resp);
			return null;

		} catch (JAXBException e) {
			throw new IOException(e);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	@Override
	public Messages getInfos(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, target, "info");
	}

	@Override
	public Messages getWarnings(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, target, "warn");
	}

	@Override
	public Messages getErrors(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException,
			SecurityException, IOException {
		return this.getMessages(projectId, generatorId, target, "error");
	}

	private Messages getMessages(Long projectId, Long generatorId,
			URI target, String type) throws CloudConnectorException,
			DataNotAvailableException, SecurityException, IOException {

		// Only target.getPath() is used, so any query or fragment is dropped, and generatorId must
		// be non-null. For ids 42 and 7 and target src/A.java with type "info", this gives
		// project/42/7/src/A.java?type=info.
		URI path = this.baseUri.resolve(
				"project/".concat(projectId.toString()).concat("/")
				.concat(generatorId.toString()).concat("/")
				.concat(String.valueOf(target.getPath())).concat("?type=")
				.concat(type)); 
  
		HttpGet get = new HttpGet(path); 
		get.setHeader("Accept", "application/xml");

		HttpResponse resp = this.execute(get);
		
		try {
		
			if (resp.getStatusLine().getStatusCode() == 200) { 

				Unmarshaller unmarshaller = this.context.createUnmarshaller();
				Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
				if (Messages.class.isInstance(o)) {
					return Messages.class.cast(o);
				}
			} 

			this.handleResponseError(resp);
			return null;

		} catch (JAXBException e) {
			throw new IOException(e);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	@Override
	public void watchdog() throws CloudConnectorException, SecurityException, IOException {

		// The path is resolved without a trailing slash, unlike the project paths.
		URI path = this.baseUri.resolve("watchdog");

		HttpGet get = new HttpGet(path);
		get.setHeader("Accept", "text/plain");

		HttpResponse resp = this.execute(get);

		try {
			if (resp.getStatusLine().getStatusCode() == 200) { 

				// The whole body must equal "pong" with case ignored: "PONG" passes, but "pong"
				// followed by a newline fails.
				String result = EntityUtils.toString(resp.getEntity());
				if ("pong".compareToIgnoreCase(result) != 0) {
					throw new CloudConnectorException("The result of the watchdog is unexpected", null);
				}

			} else {

				this.handleResponseError(resp);

			}

		} catch (DataNotAvailableException e) {
			// A 410 is wrapped as an IOException because watchdog does not declare
			// DataNotAvailableException.
			throw new IOException(e);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}


	}
}
