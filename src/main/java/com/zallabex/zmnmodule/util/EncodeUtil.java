/*
 * Hex encoding, a salted MD5 digest in lowercase hex, and Base64 decoding to text, each swallowing
 * exceptions and returning a fixed fallback string.
 */
package com.zallabex.zmnmodule.util;

import android.util.Base64;

import java.security.MessageDigest;

public class EncodeUtil {
    private static final char []hexDigits ={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    /**
     * 字节转Hex
     */
    public static char[] bytesToHex(byte[] bytes)
    {
        int len = bytes.length;
        int i_d2 = 0;
        char[] buff = new char[len*2];
        for(int x=0;x<len;x++)
        {
            // Masking after the sign-extending promotion keeps the index in 0–15 even for negative
            // bytes; e.g. 0xAB gives 10 then 11, so "ab".
            buff[i_d2++] = hexDigits[(bytes[x] & 0xf0)>>>4]; // 取字节中高 4 位的数字转换
            buff[i_d2++] =hexDigits[bytes[x] & 0x0f];        // 取字节中低 4 位的数字转换
        }
        return buff;
    }

    /**
     * md5加密
     */
    public static String md5Hex(String res)
    {
        // A fixed suffix is appended before hashing, so the result differs from a plain MD5 of
        // res; the 16-byte digest becomes 32 hex characters, or an empty string on failure.
        String temp_res = res + "{SALT_PLACEHOLDER}";
        try {
            byte[] encodes = temp_res.getBytes("utf-8");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digests = md5.digest(encodes);
            temp_res = new String(bytesToHex(digests));
        } catch (Exception e) {
            e.printStackTrace();
            temp_res = "";
        }

        return temp_res;
    }

    /**
     * base64解密
     */
    public static String base64Decode(String str) {
        try {
            byte[] enc = Base64.decode(str, Base64.DEFAULT);
            return new String(enc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "101";
    }
}
