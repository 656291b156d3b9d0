/*
 * Connects with fixed credentials, timeouts of 5000 and four connections, pings the server and
 * prints every project, then works on the first generator of the first project. A PaymentException
 * from startTransaction is printed and the run goes on. Each target of the loaded model is
 * transformed and its generated text printed. The generator's infos, warnings and errors are
 * printed last.
 */
package com.vd.cc.example;

import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.client.rest.CloudConnector;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.Project;
import com.vd.communication.exception.PaymentException;
import com.vd.transformation.data.TransformationRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Generates the targets of the model file named by its argument on the server at localhost:8080.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		try (CloudConnectorI cc = new CloudConnector(URI.create("http://localhost:8080/"), 5000, 5000, 4, new UsernamePasswordCredentials("user", "secret"))) {
			cc.watchdog();
			final List<Project> projects = cc.getProjects().getProjects();
			for (Project p : projects) {
				System.out.println("Project " + p.getId() + " " + p.getName() + ", generators: " + p.getGenerators().size());
			}
			final Project project = projects.get(0);
			final Long p = project.getId(), g = project.getGenerators().get(0).getId();
			try {
				cc.startTransaction(p);
			} catch (PaymentException e) {
				System.out.println("startTransaction: " + e);
			}
			try (InputStream model = new FileInputStream(args[0])) {
				for (LoadResult target : cc.load(p, g, model).getResults()) {
					// Sends empty old content rather than null, so the call does not depend on a
					// copy cached on the server.
					System.out.println(target.getTarget() + ": " + cc.transform(p, g, target.getTarget(), new TransformationRequest(), new ByteArrayInputStream(new byte[0])).getState());
					// The stream is closed at once, because while open it holds a pooled
					// connection.
					try (InputStream content = cc.getTargetContent(p, g, target.getTarget())) {
						System.out.println(new String(content.readAllBytes(), "UTF-8"));
					}
				}
			}
			System.out.println("infos: " + cc.getInfos(p, g).getMessages());
			System.out.println("warnings: " + cc.getWarnings(p, g).getMessages());
			System.out.println("errors: " + cc.getErrors(p, g).getMessages());
		}
	}
}
