package scanclient.util;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ObjUtils {

	private ObjUtils() {
	}

	/**
	 * Reads the object that an XML file holds in java.beans XML.
	 *
	 * @throws IOException when the file can't be opened, holds no object or can't be parsed
	 */
	public static Object objFromXml(final File file) throws IOException {
		final List<Exception> errors = new ArrayList<>();
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null,
				errors::add)) {
			final Object obj = decoder.readObject();
			if (!errors.isEmpty()) {
				throw new IOException("Failed to parse " + file.getAbsolutePath(), errors.get(0));
			}
			return obj;
		} catch (final ArrayIndexOutOfBoundsException e) {
			throw new IOException("No object in " + file.getAbsolutePath(), e);
		}
	}
}
