/*
 * Helpers for the card's byte format: joining arrays, converting between hex and GBK text,
 * decoding little-endian integers and floating-point values, checking XOR checksums, and reading
 * or hashing files. Every reader takes its value from the start of the array except readLong,
 * which takes an offset.
 */
package com.zallabex.zmnmodule.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Byte work of the card protocol: numbers are little-endian, text is GBK. */
public class ByteUtils {

    /**
     * Copies a and then b into a new array without changing either input; a null for either one
     * throws.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Joins the four arrays in the order a, b, c, d, making intermediate copies along the way.
     */
    public static byte[] concatBytes4(byte[] a, byte[] b, byte[] c, byte[] d) {
        return concatBytes(concatBytes(a, b), concatBytes(c, d));
    }

    public static byte[] concatBytes3(byte[] a, byte[] b, byte[] c) {
        return concatBytes(concatBytes(a, b), c);
    }

    /** True when the bytes XORed together with xor give zero, that is when xor is their checksum. */
    public static boolean checkXorZero(byte[] data, byte xor) {
        // Starts from xor and folds in each byte: for the bytes 0x01 and 0x02 with xor 0x03, the
        // sum ends at 0, so the result is true.
        byte sum = xor;
        for (byte b : data) {
            sum ^= b;
        }
        return sum == 0;
    }

    public static byte[] hexToBytes(String hex) {
        // Each byte comes from two hex digits in either case; a string of odd length drops its
        // last digit, e.g. "0A1" gives the single byte 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case digits, e.g. -1 gives FF and 10 gives 0A.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String hexToGbkString(String hex) {
        return new String(hexToBytes(hex), Charset.forName("GBK"));
    }

    /** Four bytes, lowest first. */
    public static byte[] intToBytes(int value) {
        // Each shift takes the next higher byte: 0x12345678 gives the bytes 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static int readUint8(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    public static int readUint16LE(byte[] bytes) {
        // Masking each byte stops sign extension: the bytes FF 01 give 0x01FF, which is 511, not a
        // negative number.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    public static int readInt32LE(byte[] bytes) {
        // The top byte needs no mask because its extra sign bits shift out: the bytes 00 00 00 80
        // give Integer.MIN_VALUE.
        return readUint16LE(bytes) | (bytes[2] & 0xFF) << 16 | bytes[3] << 24;
    }

    /** Eight bytes from offset, lowest first when littleEndian. */
    public static long readLong(byte[] bytes, int offset, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // In little-endian mode it reads the bytes from offset+7 down to offset, so the first
            // byte ends up lowest: 01 followed by seven 00 bytes gives 1. The array must hold
            // offset+8 bytes.
            int index = offset + (littleEndian ? 7 - i : i);
            value = value << 8 | (bytes[index] & 0xFF);
        }
        return value;
    }

    public static double readDouble(byte[] bytes) {
        // Reinterprets the first eight little-endian bytes as an IEEE 754 double.
        return Double.longBitsToDouble(readLong(bytes, 0, true));
    }

    public static float readFloat(byte[] bytes) {
        // Reinterprets the first four little-endian bytes as an IEEE 754 float.
        return Float.intBitsToFloat(readInt32LE(bytes));
    }

    public static byte[] readFileBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // A read failure returns an empty array, which callers cannot tell apart from an empty
            // file.
            return new byte[0];
        }
    }

    /** The SHA-256 digest of the file at path, or null when it can't be read. */
    public static byte[] sha256File(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // Feeds the digest one buffer at a time until read returns -1 at the end of the file,
            // so large files are never held in memory whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
