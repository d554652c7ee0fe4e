package scanclient.model.auth;

import java.io.Serializable;

/**
 * A user of the client.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
}
