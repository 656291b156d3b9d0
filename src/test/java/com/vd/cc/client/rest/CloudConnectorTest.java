/*
 * Runs CloudConnector against an in-memory StandInServer started once for the class. Its projects
 * file is expected to hold projects 1 and 2, the first with generators 11 and 12. All tests share
 * that server and the four-connection connector cc, so loaded models, cached contents and messages
 * left by one test are visible to the next. Tests that need an empty server call reset first, and
 * each test that needs a model loads it itself. Models are sent as lines of the form path=content.
 */
package com.vd.cc.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vd.cc.stub.StandInServer;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.Project;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.PaymentException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.communication.exception.TermsAndConditionException;
import com.vd.transformation.data.TargetState;
import com.vd.transformation.data.TransformationRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudConnectorTest {
	private static final URI TARGET = URI.create("a/A.java");
	private static StandInServer server;
	private static CloudConnector cc;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which connector reads back through getPort.
		server = new StandInServer(0, "user", "secret", new File("stubs/projects.xml"));
		cc = connector("secret", 4, 5000);
	}

	/**
	 * After the URI come the connect timeout 5000, the read timeout and the number of connections.
	 */
	private static CloudConnector connector(String password, int connections, int readTimeout) throws IOException {
		return new CloudConnector(URI.create("http://localhost:" + server.getPort() + "/"), 5000, readTimeout, connections,
				new UsernamePasswordCredentials("user", password));
	}

	/**
	 * Null passes through, so transform can be called without old content.
	 */
	private static InputStream text(String text) {
		return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<LoadResult> load(CloudConnector connector, Long generatorId, String model) throws IOException {
		return connector.load(1L, generatorId, text(model)).getResults();
	}

	private static TargetState transform(String oldContent) throws IOException {
		return cc.transform(1L, 11L, TARGET, new TransformationRequest(), text(oldContent)).getState();
	}

	@Test
	public void watchdog() throws Exception {
		cc.watchdog();
	}

	@Test
	public void getProjects() throws Exception {
		final List<Project> projects = cc.getProjects().getProjects();
		assertEquals(Arrays.asList(1L, 2L), Arrays.asList(projects.get(0).getId(), projects.get(1).getId()));
		assertEquals(Arrays.asList(11L, 12L), Arrays.asList(projects.get(0).getGenerators().get(0).getId(), projects.get(0).getGenerators().get(1).getId()));
	}

	@Test
	public void startTransactionMapsTheBillingAnswers() throws Exception {
		// The server starts with status 402, so with no setup the call must fail with
		// PaymentException.
		assertThrows(PaymentException.class, () -> cc.startTransaction(1L));
		try {
			server.setTransactionStatus(420);
			assertThrows(TermsAndConditionException.class, () -> cc.startTransaction(1L));
			server.setTransactionStatus(200);
			cc.startTransaction(1L);
		} finally {
			// Restores the default, so tests run after this one still see an unpaid transaction.
			server.setTransactionStatus(402);
		}
	}

	@Test
	public void loadAnswersTheTargetsInTheModelsOrder() throws Exception {
		// Each line path=content yields one target, and the results keep the order of the lines.
		final List<LoadResult> targets = load(cc, 11L, "a/A.java=class A\nb/B.java=class B");
		assertEquals(Arrays.asList(TARGET, URI.create("b/B.java")), Arrays.asList(targets.get(0).getTarget(), targets.get(1).getTarget()));
	}

	@Test
	public void loadOfABadModelThrowsTheServersMessageAndFigures() throws Exception {
		// The second line lacks '=', giving one error; the first line still adds its info, giving
		// infos 1, warnings 0, errors 1.
		final CloudConnectorException e = assertThrows(CloudConnectorException.class, () -> load(cc, 12L, "c/C.java=class C\nno target"));
		assertEquals("The model could not be loaded: 1 error(s)", e.getMessage());
		assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(e.getInfos(), e.getWarnings(), e.getErrors()));
		assertTrue(e.getErrorId() != null);
		// The error stays readable at generator scope even though the load failed.
		assertEquals(Arrays.asList("The line 'no target' has no '='"), cc.getErrors(1L, 12L).getMessages());
	}

	@Test
	public void transformComparesWithTheSentOrTheCachedContent() throws Exception {
		load(cc, 11L, "a/A.java=class A");
		// The sent "class Old" differs from the generated "class A", so CHANGED; the generated
		// text is then kept as the cached copy.
		assertEquals(TargetState.CHANGED, transform("class Old"));
		// Null sends no content, so the cached "class A" from the previous call is compared:
		// UNCHANGED.
		assertEquals(TargetState.UNCHANGED, transform(null));
		assertEquals(TargetState.UNCHANGED, transform("class A"));
	}

	@Test
	public void transformWithoutContentOrCachedCopyThrowsTargetNotCached() throws Exception {
		// Load leaves cached copies alone, so only reset removes the one left by earlier tests.
		cc.reset();
		load(cc, 11L, "a/A.java=class A");
		assertThrows(TargetNotCachedException.class, () -> transform(null));
	}

	@Test
	public void getTargetContent() throws Exception {
		load(cc, 11L, "a/A.java=class A");
		// Empty old content is enough to have the content generated, which getTargetContent then
		// returns.
		transform("");
		try (InputStream content = cc.getTargetContent(1L, 11L, TARGET)) {
			assertEquals("class A", new String(content.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void getTargetContentThatIsNotGeneratedThrowsTheServersBody() throws Exception {
		// b/B.java is loaded but never transformed, so the server answers 404 with a text body
		// that the exception message ends with.
		load(cc, 11L, "a/A.java=class A\nb/B.java=class B");
		final CloudConnectorException e = assertThrows(CloudConnectorException.class, () -> cc.getTargetContent(1L, 11L, URI.create("b/B.java")));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Server respond unexpected error code 404"));
		assertTrue(e.getMessage(), e.getMessage().endsWith("The target b/B.java has not been transformed yet"));
	}

	@Test
	public void messagesOfAProjectAGeneratorAndATarget() throws Exception {
		// Clears the messages of earlier tests, so each list below holds at most one entry.
		cc.reset();
		// The failed load of generator 12 leaves its error; the load of 11 with an empty target
		// adds an info and a warning for a/A.java.
		assertThrows(CloudConnectorException.class, () -> load(cc, 12L, "no target"));
		load(cc, 11L, "a/A.java=");
		final List<String> info = Arrays.asList("The model yields a/A.java"), warning = Arrays.asList("The target a/A.java is empty"),
				error = Arrays.asList("The line 'no target' has no '='"), none = Arrays.asList();
		// Project scope covers both generators; generator 11 and its target show no error because
		// the error belongs to generator 12.
		assertEquals(Arrays.asList(info, warning, error), Arrays.asList(cc.getInfos(1L).getMessages(), cc.getWarnings(1L).getMessages(), cc.getErrors(1L).getMessages()));
		assertEquals(Arrays.asList(info, warning, none), Arrays.asList(cc.getInfos(1L, 11L).getMessages(), cc.getWarnings(1L, 11L).getMessages(), cc.getErrors(1L, 11L).getMessages()));
		assertEquals(Arrays.asList(info, warning, none),
				Arrays.asList(cc.getInfos(1L, 11L, TARGET).getMessages(), cc.getWarnings(1L, 11L, TARGET).getMessages(), cc.getErrors(1L, 11L, TARGET).getMessages()));
	}

	@Test
	public void resetForgetsTheModel() throws Exception {
		load(cc, 11L, "a/A.java=class A");
		cc.reset();
		final DataNotAvailableException e = assertThrows(DataNotAvailableException.class, () -> transform("class A"));
		// The location names the generator whose model has to be loaded again.
		assertEquals(URI.create("project/1/11/"), e.getLocation());
	}

	@Test
	public void closeResetsAndClosesTheClient() throws Exception {
		// A separate connector, so closing it does not end cc; both work on the same server state.
		final CloudConnector other = connector("secret", 1, 5000);
		load(other, 11L, "a/A.java=class A");
		other.close();
		// Close reset the server, so cc has lost the model too.
		assertThrows(DataNotAvailableException.class, () -> cc.getTargetContent(1L, 11L, TARGET));
		assertThrows(IllegalStateException.class, () -> other.watchdog());
	}

	@Test
	public void wrongCredentialsThrowSecurityException() throws Exception {
		// on the same thread as a connector with the right credentials
		cc.watchdog();
		// The server answers 401 to the wrong Basic credentials, which the connector raises as
		// SecurityException.
		assertThrows(SecurityException.class, () -> connector("wrong", 1, 5000).watchdog());
	}

	@Test(timeout = 10000)
	public void readTimeoutEndsTheWaitForAStalledAnswer() throws Exception {
		// A bound socket that never replies, so only the read timeout can end the wait.
		try (ServerSocket silent = new ServerSocket(0)) {
			final URI uri = URI.create("http://localhost:" + silent.getLocalPort() + "/");
			final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("user", "secret");
			assertThrows(SocketTimeoutException.class, () -> new CloudConnector(uri, 5000, 100, 1, credentials).watchdog());
			final CloudConnector later = new CloudConnector(uri, 5000, 60000, 1, credentials);
			// Lowering the timeout after construction takes effect too; 60000 would outlast the
			// test's 10000 limit.
			later.setReadTimeout(100);
			assertThrows(SocketTimeoutException.class, () -> later.watchdog());
		}
	}

	@Test(timeout = 10000)
	public void setReadTimeoutLimitsTheWaitForAPooledConnection() throws Exception {
		// one connection, and a long timeout to start with
		final CloudConnector one = connector("secret", 1, 60000);
		load(one, 11L, "a/A.java=class A");
		one.transform(1L, 11L, TARGET, new TransformationRequest(), text(""));
		// The open stream keeps the only pooled connection busy.
		try (InputStream open = one.getTargetContent(1L, 11L, TARGET)) {
			// The wait for another connection now ends after 100 instead of 60000, with
			// ConnectionPoolTimeoutException.
			one.setReadTimeout(100);
			assertThrows(ConnectionPoolTimeoutException.class, () -> one.getTargetContent(1L, 11L, TARGET));
		}
		// Close also resets the server state that cc shares.
		one.close();
	}
}
