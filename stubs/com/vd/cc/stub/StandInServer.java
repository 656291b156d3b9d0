// Stand-in for the remote code-generation server, which can't be had here: it keeps everything in memory and answers CloudConnector's calls.
package com.vd.cc.stub;

import com.vd.communication.data.Generator;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.transformation.data.TargetState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Start it as {@code StandInServer PORT USER PASSWORD PROJECTS_FILE}; it answers under http://localhost:PORT/.
 */
public class StandInServer implements HttpRequestHandler {
	private final String authorization;
	private final JAXBContext context;
	private final ProjectList projects;
	private final HttpServer server;
	// the generated text of each target path, by the "p/g" of each loaded generator
	private final Map<String, Map<String, String>> models = new HashMap<String, Map<String, String>>();
	// the generated content and the cached old content, by "p/g/path"
	private final Map<String, String> contents = new HashMap<String, String>();
	private final Map<String, String> cache = new HashMap<String, String>();
	// each message as {scope, type, text}, its scope "p/g" or "p/g/path"
	private final List<String[]> messages = new ArrayList<String[]>();
	private long errorId;
	// the billing side is not rebuilt: startTransaction stays unpaid unless a test sets this
	@Setter
	private int transactionStatus = 402;

	public StandInServer(int port, String user, String password, File projectsFile) throws IOException, JAXBException {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.context = JAXBContext.newInstance(ProjectList.class, LoadResultList.class, Messages.class, TransformationResult.class);
		this.projects = (ProjectList) this.context.createUnmarshaller().unmarshal(projectsFile);
		this.server = ServerBootstrap.bootstrap().setListenerPort(port).setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build()).registerHandler("*", this).create();
		this.server.start();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/");
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	@Override
	public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException {
		final Header authorization = request.getFirstHeader("Authorization");
		if (authorization == null || !this.authorization.equals(authorization.getValue())) {
			response.setStatusCode(401);
			response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in\"");
			return;
		}
		final String method = request.getRequestLine().getMethod();
		final String[] uri = request.getRequestLine().getUri().split("\\?type=", 2);
		final String[] parts = uri[0].substring(1).split("/", 4);
		final String p = part(parts, 1), g = part(parts, 2), path = part(parts, 3);
		final String key = p + "/" + g, targetKey = key + "/" + path;

		if (uri.length > 1) {
			this.xml(response, this.messages(path != null ? targetKey : g != null ? key : p, uri[1]));
		} else if (parts[0].equals("watchdog")) {
			response.setEntity(new StringEntity("pong"));
		} else if (p == null && method.equals("DELETE")) {
			this.models.clear();
			this.contents.clear();
			this.cache.clear();
			this.messages.clear();
		} else if (p == null) {
			this.xml(response, this.projects);
		} else if (g == null) {
			response.setStatusCode(this.exists(p, null) ? this.transactionStatus : 404);
		} else if (path == null) {
			this.load(request, response, p, g);
		} else if (!this.models.containsKey(key)) {
			response.setStatusCode(410);
			response.setHeader("Location", "http://localhost:" + this.getPort() + "/project/" + key + "/");
		} else if (method.equals("GET")) {
			if (this.contents.containsKey(targetKey)) {
				response.setEntity(new StringEntity(this.contents.get(targetKey), ContentType.APPLICATION_OCTET_STREAM));
			} else {
				response.setStatusCode(404);
				response.setEntity(new StringEntity("The target " + path + " has not been transformed yet"));
			}
		} else if (!this.models.get(key).containsKey(path)) {
			response.setStatusCode(404);
		} else {
			this.transform(request, response, this.models.get(key).get(path), targetKey);
		}
	}

	private void load(HttpRequest request, HttpResponse response, String p, String g) throws IOException {
		final String key = p + "/" + g;
		if (!this.exists(p, g)) {
			response.setStatusCode(404);
			response.setHeader("VD_ERROR_MSG", "There is no generator " + g + " in project " + p);
			return;
		}
		this.messages.removeIf(m -> within(m, key));
		final Map<String, String> model = new LinkedHashMap<String, String>();
		final LoadResultList result = new LoadResultList();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(entity(request).getContent(), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			final String[] target = line.split("=", 2);
			if (target.length < 2) {
				this.messages.add(new String[] {key, "error", "The line '" + line + "' has no '='"});
				continue;
			}
			model.put(target[0], target[1]);
			final LoadResult loaded = new LoadResult();
			loaded.setTarget(URI.create(target[0]));
			result.getResults().add(loaded);
			this.messages.add(new String[] {key + "/" + target[0], "info", "The model yields " + target[0]});
			if (target[1].isEmpty()) {
				this.messages.add(new String[] {key + "/" + target[0], "warn", "The target " + target[0] + " is empty"});
			}
		}
		final int errors = this.messages(key, "error").getMessages().size();
		if (errors > 0) {
			response.setStatusCode(400);
			response.setHeader("VD_ERROR_MSG", "The model could not be loaded: " + errors + " error(s)");
			response.setHeader("VD_ERROR_ID", String.valueOf(++this.errorId));
			response.setHeader("VD_INFOS", String.valueOf(this.messages(key, "info").getMessages().size()));
			response.setHeader("VD_WARNINGS", String.valueOf(this.messages(key, "warn").getMessages().size()));
			response.setHeader("VD_ERRORS", String.valueOf(errors));
		} else {
			this.models.put(key, model);
			this.xml(response, result);
		}
	}

	private void transform(HttpRequest request, HttpResponse response, String generated, String targetKey) throws IOException {
		final HttpEntity entity = entity(request);
		final MultipartStream multipart = new MultipartStream(entity.getContent(),
				ContentType.get(entity).getParameter("boundary").getBytes(StandardCharsets.UTF_8), 4096, null);
		for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
			final boolean content = multipart.readHeaders().contains("name=\"content\"");
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.readBodyData(body);
			if (content) {
				this.cache.put(targetKey, body.toString(StandardCharsets.UTF_8));
			}
		}
		if (!this.cache.containsKey(targetKey)) {
			response.setStatusCode(412);
			return;
		}
		final TransformationResult result = new TransformationResult();
		result.setState(generated.equals(this.cache.get(targetKey)) ? TargetState.UNCHANGED : TargetState.CHANGED);
		this.contents.put(targetKey, generated);
		this.cache.put(targetKey, generated);
		this.xml(response, result);
	}

	private Messages messages(String scope, String type) {
		final Messages result = new Messages();
		for (String[] m : this.messages) {
			if (within(m, scope) && m[1].equals(type)) {
				result.getMessages().add(m[2]);
			}
		}
		return result;
	}

	// a message of a target lies within its generator's and its project's scope too
	private static boolean within(String[] message, String scope) {
		return (message[0] + "/").startsWith(scope + "/");
	}

	private boolean exists(String p, String g) {
		for (Project project : this.projects.getProjects()) {
			if (project.getId().toString().equals(p)) {
				for (Generator generator : project.getGenerators()) {
					if (generator.getId().toString().equals(g)) {
						return true;
					}
				}
				return g == null;
			}
		}
		return false;
	}

	@SneakyThrows
	private void xml(HttpResponse response, Object o) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.context.createMarshaller().marshal(o, out);
		response.setEntity(new ByteArrayEntity(out.toByteArray(), ContentType.APPLICATION_XML));
	}

	private static HttpEntity entity(HttpRequest request) {
		return ((HttpEntityEnclosingRequest) request).getEntity();
	}

	private static String part(String[] parts, int i) {
		return parts.length > i && !parts[i].isEmpty() ? parts[i] : null;
	}
}
