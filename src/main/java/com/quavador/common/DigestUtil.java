/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and returns the digest as
 * lowercase hex, two characters per byte, so MD5 gives 32 characters. An unknown algorithm name
 * prints a message and yields null.
 */
package com.quavador.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
    /**
     * 计算摘要
     *
     * @param src       原文
     * @param algorithm 摘要算法，空串时使用MD5
     * @return 16进制摘要字符串，算法无效时返回null
     */
    public static String digest(String src, String algorithm) {
        //封装待处理的二进制数据
        byte[] input = src.getBytes(StandardCharsets.UTF_8);
        try {
            //获取信息摘要 -- 指定摘要算法
            if (algorithm.equals("")) {
                algorithm = "MD5";
            }
            MessageDigest md = MessageDigest.getInstance(algorithm); //配置提供or默认
            //传入原文
            md.update(input);
            //获取摘要
            byte[] output = md.digest();
            //将二进制转换为16进制形式的字符串

            int ch = 0;
            String strHex = "";
            for (int i = 0; i < output.length; i++) {
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
                // ff.
                ch = output[i] & 0xff;
                String hex = Integer.toHexString(ch);
                // Single-digit values are padded, so 10 becomes 0a and each byte always takes two
                // characters.
                if (hex.length() == 1) {
                    strHex = strHex + "0" + hex;
                } else {
                    strHex = strHex + hex;
                }
            }

            return strHex;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Invalid algorithm.\n" + e.getMessage());
            return null;
        }
    }
}
