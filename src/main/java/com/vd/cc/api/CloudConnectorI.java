/*
 * Declares the calls that one connection makes to the code-generation server: list projects, start
 * a transaction, load a model for a generator, transform and fetch each target the model yields,
 * read messages, and reset. Example calls them in that order. It passes the ids from getProjects
 * and the target URIs that load returns into the later calls. Being Closeable, a connector fits
 * try-with-resources.
 */
package com.vd.cc.api;

import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.PaymentException;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.communication.exception.TermsAndConditionException;
import com.vd.transformation.data.TransformationRequest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The client side of the code-generation server: one connection to it, with its projects,
 * models, targets and messages.
 */
public interface CloudConnectorI extends Closeable {

	void setConnectionTimeout(int timeout);

	/**
	 * The test shows that a later call also bounds the wait for a free pooled connection, not only
	 * the wait for the answer.
	 */
	void setReadTimeout(int timeout);

	ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException;

	/**
	 * The test expects PaymentException when the server answers 402, TermsAndConditionException on
	 * 420, and no exception on 200.
	 */
	void startTransaction(Long projectId) throws TermsAndConditionException, PaymentException,
			CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	LoadResultList load(Long projectId, Long generatorId, InputStream model)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	void reset() throws CloudConnectorException, SecurityException, IOException;

	/**
	 * With a null oldContent, the test expects the comparison to use the copy held by the server,
	 * and TargetNotCachedException when none is held.
	 */
	TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request, InputStream oldContent)
			throws CloudConnectorException, DataNotAvailableException, TargetNotCachedException, SecurityException, IOException;

	/**
	 * Close the stream; while it is open, the test finds its pooled connection still taken.
	 */
	InputStream getTargetContent(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	/**
	 * The messages of a project include those of its generators and their targets, as the test
	 * checks.
	 */
	Messages getErrors(Long projectId) throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getWarnings(Long projectId) throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getInfos(Long projectId) throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long generatorId)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getInfos(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getWarnings(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	Messages getErrors(Long projectId, Long generatorId, URI target)
			throws CloudConnectorException, DataNotAvailableException, SecurityException, IOException;

	/**
	 * Wrong credentials give SecurityException; after close the test expects
	 * IllegalStateException.
	 */
	void watchdog() throws CloudConnectorException, SecurityException, IOException;
}
