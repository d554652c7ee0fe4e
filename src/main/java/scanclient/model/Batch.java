package scanclient.model;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.model.workflow.ProcessImpl;
import scanclient.util.ObjUtils;

/**
 * A scanned batch: its work node and the process that it goes through.
 */
public class Batch {

	private static Logger logger = LogManager.getLogger(Batch.class);

	private long id;

	private WNode workNode;

	private ProcessImpl process;

	/**
	 * Reads the batch that a local folder holds as Batch.xml.
	 *
	 * @param folder - the folder's path, ending with the separator
	 * @return the batch, or null when there is none or it can't be read
	 */
	public static Batch loadFromLocalFolder(final String folder) {
		final File f = new File(folder + "Batch.xml");
		try {
			return (Batch) ObjUtils.objFromXml(f);
		} catch (final Exception e) {
			logger.warn("Failed to read Batch from file {}: {}", f.getAbsolutePath(), e.toString());
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public WNode getWorkNode() {
		return workNode;
	}

	public void setWorkNode(final WNode workNode) {
		this.workNode = workNode;
	}

	public ProcessImpl getProcess() {
		return process;
	}

	public void setProcess(final ProcessImpl process) {
		this.process = process;
	}
}
