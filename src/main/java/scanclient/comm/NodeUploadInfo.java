/*
 * Describes one batch queued for upload to a work node. It is built from a Batch when the batch is
 * submitted, or recovered from the batch folder by createFromDir. Alongside the submission details
 * it carries retry state (attempts, last attempt, last error, uploaded, permanent failure), which
 * callers update through the setters. lockFile claims a sidecar lock file for the record and
 * unlockFile releases it, so the two calls are used as a pair.
 */
package scanclient.comm;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.AbstractVersionedEntity;
import scanclient.model.Batch;
import scanclient.model.meta.EntityPropertySetters;
import scanclient.util.FileUtils;
import scanclient.util.ObjUtils;
import scanclient.util.Pair;

public class NodeUploadInfo extends AbstractVersionedEntity {

	private static Logger logger = LogManager.getLogger(NodeUploadInfo.class);

	public NodeUploadInfo() {
	}

	/**
	 * Copies node id, uuid and priority from the batch's work node, so both the batch and its work
	 * node must be non-null. The process version falls back to 0 when the batch has no process.
	 */
	public NodeUploadInfo(final Batch b, final boolean suspend, String submittedByUserUuid,
			String submittedByUserSessionId, final String submittedAtName, final String submittedAtUuid,
			final boolean userAuthorized) {
		this.nodeId = b.getWorkNode().getId();
		this.nodeUuid = b.getWorkNode().getUuid();
		this.processVersion = b.getProcess() == null ? 0 : b.getProcess().getVersion();
		this.batchId = b.getId();
		this.nodePriority = b.getWorkNode().getPriority();
		this.suspend = suspend;
		this.submittedOn = new Date();
		this.submittedByUserUuid = submittedByUserUuid;
		this.submittedByUserSessionId = submittedByUserSessionId;
		this.submittedAtName = submittedAtName;
		this.submittedAtUuid = submittedAtUuid;
		this.userAuthorized = userAuthorized;
	}

	/**
	 * Reads NodeUploadInfo.xml from the batch folder. Any failure, including a wrong object type
	 * in the cast, falls back to rebuilding the record from the Batch stored in the same folder.
	 */
	public static NodeUploadInfo createFromDir(final File batchDir, final String submittedAtName,
			final String submittedAtUuid) throws IOException {
		final File f = new File(batchDir, "NodeUploadInfo.xml");
		NodeUploadInfo nui;
		try {
			nui = (NodeUploadInfo) ObjUtils.objFromXml(f);
		} catch (final Exception e) {
			logger.warn("Failed to read NodeUploadInfo from file {}: {}", f.getAbsolutePath(), e.toString());
			// The trailing separator marks the path as a folder for Batch.loadFromLocalFolder, and
			// a null result cannot be recovered from, so it is rethrown unchecked.
			final Batch batch = Batch.loadFromLocalFolder(batchDir.getAbsolutePath() + File.separator);
			if (batch == null) {
				throw new RuntimeException("Failed to load Batch from local folder " + batchDir.getAbsolutePath());
			}

			nui = new NodeUploadInfo();
			// The rebuilt record takes the folder name as its uuid, so folder and record keep the
			// same identity.
			EntityPropertySetters.setUuid(nui, batchDir.getName());
			nui.nodeId = batch.getWorkNode().getId();
			nui.nodeUuid = batch.getWorkNode().getUuid();
			nui.processVersion = batch.getProcess() == null ? 0 : batch.getProcess().getVersion();
			nui.batchId = batch.getId();
			nui.nodePriority = batch.getWorkNode().getPriority();
			// A rebuilt record starts suspended and unauthorized, with empty submitter ids and a
			// submission time of now, because the original submitter is unknown.
			nui.suspend = true;
			nui.submittedOn = new Date();
			nui.submittedByUserUuid = "";
			nui.submittedByUserSessionId = "";
			nui.submittedAtName = submittedAtName;
			nui.submittedAtUuid = submittedAtUuid;
			nui.userAuthorized = false;
		}
		return nui;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(final long workNodeId) {
		this.nodeId = workNodeId;
	}

	public String getNodeUuid() {
		return nodeUuid;
	}

	public void setNodeUuid(final String workNodeUuid) {
		this.nodeUuid = workNodeUuid;
	}

	public int getProcessVersion() {
		return processVersion;
	}

	public void setProcessVersion(final int processVersion) {
		this.processVersion = processVersion;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(final long batchId) {
		this.batchId = batchId;
	}

	public int getNodePriority() {
		return nodePriority;
	}

	public void setNodePriority(final int workNodePriority) {
		this.nodePriority = workNodePriority;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public void setSuspend(final boolean suspend) {
		this.suspend = suspend;
	}

	public Date getSubmittedOn() {
		return submittedOn;
	}

	public void setSubmittedOn(final Date submittedOn) {
		this.submittedOn = submittedOn;
	}

	public String getSubmittedByUserUuid() {
		return submittedByUserUuid;
	}

	public void setSubmittedByUserUuid(final String submittedByUserUuid) {
		this.submittedByUserUuid = submittedByUserUuid;
	}

	public String getSubmittedByUserSessionId() {
		return submittedByUserSessionId;
	}

	public void setSubmittedByUserSessionId(final String submittedByUserSessionId) {
		this.submittedByUserSessionId = submittedByUserSessionId;
	}

	public String getSubmittedAtName() {
		return submittedAtName;
	}

	public void setSubmittedAtName(final String submittedAtName) {
		this.submittedAtName = submittedAtName;
	}

	public String getSubmittedAtUuid() {
		return submittedAtUuid;
	}

	public void setSubmittedAtUuid(final String submittedAtUuid) {
		this.submittedAtUuid = submittedAtUuid;
	}

	public int getUploadPriority() {
		return uploadPriority;
	}

	public void setUploadPriority(final int uploadPriority) {
		this.uploadPriority = uploadPriority;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(final int attempts) {
		this.attempts = attempts;
	}

	public Date getLastAttempt() {
		return lastAttempt;
	}

	public void setLastAttempt(final Date lastAttempt) {
		this.lastAttempt = lastAttempt;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(final String lastError) {
		this.lastError = lastError;
	}

	/**
	 * Stores the full stack trace text rather than just the message, and a null Throwable clears
	 * the stored error.
	 */
	public void setLastError(final Throwable e) {
		if (e == null) {
			this.lastError = null;
		} else {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			this.lastError = sw.toString();
		}
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(final boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isPermanentFailure() {
		return permanentFailure;
	}

	public void setPermanentFailure(final boolean permanentFailure) {
		this.permanentFailure = permanentFailure;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public boolean isUserAuthorized() {
		return userAuthorized;
	}

	public void setUserAuthorized(final boolean userAuthorized) {
		this.userAuthorized = userAuthorized;
	}

	public long nodeId;

	public String nodeUuid;

	public int processVersion;

	public long batchId;

	public int nodePriority;

	public boolean suspend;

	public Date submittedOn;

	public String submittedByUserUuid;

	public String submittedByUserSessionId;

	public String submittedAtName;

	public String submittedAtUuid;

	/**
	 * The fields below start fresh for every record and change as upload attempts succeed or fail.
	 */
	public int uploadPriority = 0;

	public int attempts = 0;
	public Date lastAttempt = null;
	public String lastError = null;
	public boolean uploaded = false;
	public boolean permanentFailure = false;

	public boolean active = false;

	public boolean userAuthorized;

	/**
	 * These fields are runtime-only lock state: lockFile sets them and unlockFile clears them.
	 */
	private transient File lockFile = null;
	private transient Pair<FileLock, RandomAccessFile> lock = null;
	private transient Runnable unlockCallback = null;

	/**
	 * The callback is stored before the lock attempt. It runs immediately if the lock is not
	 * obtained or an exception occurs, and otherwise runs later from unlockFile.
	 */
	public boolean lockFile(final File file, final Runnable unlockCallback) {
		try {
			this.unlockCallback = unlockCallback;
			// The lock file sits beside the target with ".lock" appended, for example /data/b1
			// becomes /data/b1.lock.
			lockFile = new File(file.getAbsoluteFile() + ".lock");
			lock = FileUtils.tryLockFile(lockFile);
			if (lock != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Acquired exclusive lock on file " + lockFile.getAbsolutePath());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Failed to get exclusive lock on file " + lockFile.getAbsolutePath());
				}
				// Runs the callback right away when another holder has the lock, so the caller's
				// cleanup does not wait for an unlockFile that would never be due.
				unlockCallback.run();
			}
			return lock != null;
		} catch (final Exception e) {
			// The callback runs before the exception is rethrown, so the caller's cleanup still
			// happens on failure.
			unlockCallback.run();
			throw e;
		}
	}

	/**
	 * Releases the file lock, then runs the callback once, then deletes the lock file. Each step
	 * clears its own field, so a second call does nothing.
	 */
	public void unlockFile() {
		if (lock != null) {
			FileUtils.unlockFile(lock);
			lock = null;
		}
		if (unlockCallback != null) {
			unlockCallback.run();
			unlockCallback = null;
		}
		if (lockFile != null) {
			// Deletion happens only after the lock is released, and a failed delete is only
			// logged.
			final boolean deleted = lockFile.delete();
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Lock file %s %s deleted", lockFile.getAbsolutePath(),
						deleted ? "was" : "was not"));
			}
			lockFile = null;
		}
	}
}
