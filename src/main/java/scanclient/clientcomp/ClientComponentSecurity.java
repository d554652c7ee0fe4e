/*
 * Holds hidden string constants and uses them to compute and check salted SHA-256 hashes for
 * client component messages. A static initializer decodes the constants into a table, and the salt
 * fields and every method read from that table. The block must therefore finish before anything
 * else here runs. verifyHashAndTimestamp recomputes the hash through generateHash, then optionally
 * checks that the timestamp lies within a time window. generateClientComponentCreatePasswordHash
 * salts its input with a different table entry.
 */
package scanclient.clientcomp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.MD5Checksum;
import scanclient.util.StringUtils;

public final class ClientComponentSecurity {

    private static final Logger logger = LogManager.getLogger(ClientComponentSecurity.class);

    private static final String[] strings;

    static {
        // Decoded constants land here in decoding order, and later code reads them by fixed index,
        // so reordering the chunks would shift every lookup.
        final String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = ')';
        int position = -1;
        // The first part is decoded with this key, and the second part switches to its own key and
        // starting chunk length.
        int key = 68;
        boolean secondPart = false;
        // Two encoded parts of length-prefixed chunks; the first chunk length of each part is fixed
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int mask;
                // The mask cycles through seven values by character index within the chunk, so
                // index 9 uses the case 2 mask; each character is XORed with key ^ mask.
                switch (j % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 126;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Each decoded chunk is interned and stored in the next slot, so the slot index equals
            // the chunk's position across both parts.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The character right after a chunk holds the next chunk's length, and the increment
            // at the top of the loop then skips past that length character.
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '#';
                position = -1;
                key = 104;
                secondPart = true;
            } else {
                break;
            }
        }
        strings = decoded;
    }

    /**
     * Static initializers run in textual order, so these fields must stay below the decoding block
     * or they would read an unset table.
     */
    private static final String CLIENT_COMPONENT_GENERIC_SALT = strings[3];
    private static final String CLIENT_COMPONENT_CREATE_PASSWORD_SALT = strings[4];

    /**
     * Hashes the entry in slot 2 prefixed to the XML, so sender and receiver must use the same
     * prefix for hashes to match.
     */
    public static String generateHash(final String xml) {
        return MD5Checksum.getSHA256ChecksumStringUTF8(strings[2] + xml);
    }

    /**
     * Generates the salted SHA-256 hash used to authenticate a request to create new Client Component passwords.
     * 
     * @param value - value to hash
     * @return SHA-256 hash of the salted value
     */
    public static String generateClientComponentCreatePasswordHash(final String value) {
        // The salt comes from slot 0, unlike generateHash, so the same input gives a different
        // hash here.
        return MD5Checksum.getSHA256ChecksumStringUTF8(strings[0] + value);
    }

    public static boolean verifyHashAndTimestamp(final String xml, final String timestamp, final String hash,
            final long timeWindowSeconds) {
        final String xmlHash = generateHash(xml);
        // Logs the XML, the timestamp, the received hash and the computed hash using a format
        // pattern from slot 1.
        logger.trace(String.format(strings[1], xml, timestamp, hash, xmlHash));
        if (!xmlHash.equals(hash)) {
            logger.warn(strings[5]);
            return false;
        }

        // A missing timestamp or a non-positive window skips the freshness check, so a matching
        // hash alone is enough.
        if (StringUtils.nullOrEmpty(timestamp) || timeWindowSeconds <= 0L) {
            return true;
        }

        // The timestamp is read as epoch milliseconds, and a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        final long timestampMillis = Long.parseLong(timestamp);
        // The absolute difference also catches timestamps in the future, and integer division
        // truncates: 90,999 ms becomes 90 s, which passes a 90-second window.
        final long seconds = (Math.abs(System.currentTimeMillis() - timestampMillis)) / 1000L;

        if (seconds > timeWindowSeconds) {
            logger.warn(strings[6], Long.valueOf(seconds), Long.valueOf(timeWindowSeconds));
            return false;
        }

        return true;
    }

}
