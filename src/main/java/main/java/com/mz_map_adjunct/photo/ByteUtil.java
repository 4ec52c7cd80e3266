package main.java.com.mz_map_adjunct.photo;

/**
 * Big-endian conversion of the photo info trailer's length field.
 */
public class ByteUtil {

    public static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static byte[] shortToBytes(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
