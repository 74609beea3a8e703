/* Stand-in for the overlay-socket library: 4-byte big-endian integers in byte arrays. */
package hypercast;

public class ByteArrayUtility {
    public static byte[] toByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int toInteger(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
