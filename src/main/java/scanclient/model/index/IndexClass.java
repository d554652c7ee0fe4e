package scanclient.model.index;

import java.io.Serializable;

/**
 * A class of index data that a job collects for its documents.
 */
public class IndexClass implements Serializable {

	private static final long serialVersionUID = 1L;
}
