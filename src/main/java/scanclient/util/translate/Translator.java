package scanclient.util.translate;

/**
 * Gives the display text of enum constants; the library's caller hands one in.
 */
public interface Translator {

	String enumToString(Enum<?> value);
}
