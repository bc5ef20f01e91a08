/*
 * Encrypts and decrypts text with AES in ECB mode without cipher padding, and carries the
 * ciphertext as URL-safe Base64 with no "=" padding. Both the key and the input are zero-filled to
 * a multiple of 16 bytes first. Any failure is printed and turned into a null result, so callers
 * must check for null.
 */
package com.cocos.game.tools;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OpenssUtil {

    public static String opensslEncrypt(String input, String key) {
        try {
            // 用 \0 填充到 16 字节的倍数
            String paddedInput = padInputString(input);
            SecretKeySpec secretKeySpec = new SecretKeySpec(padKey(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // The padded input's byte length is a multiple of 16, which NoPadding requires.
            byte[] encryptedBytes = cipher.doFinal(paddedInput.getBytes());
            // 将加密后的字节数组进行 Base64 编码
            String base64EncodedString = Base64.getEncoder().encodeToString(encryptedBytes);
            // 使用 URL 安全的 Base64 编码
            base64EncodedString = base64EncodedString.replace('+', '-').replace('/', '_');
            // 去除填充的等号
            base64EncodedString = base64EncodedString.replace("=", "");
            return base64EncodedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String opensslDecrypt(String input, String key) {
        try {
            // 创建 AES 密钥对象
            SecretKeySpec secretKeySpec = new SecretKeySpec(padKey(key), "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // The encoder swapped the alphabet and stripped the padding, so both are restored
            // before standard decoding.
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(urlSafeBase64Decode(input)));

            // 转换为字符串（填充的 \0 不去除）
            String result = new String(decryptedBytes);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String urlSafeBase64Decode(String input) {
        // 还原 URL 安全的 Base64 字符
        String standardBase64 = input.replace('-', '+').replace('_', '/');
        // 补齐等号
        int padding = (4 - standardBase64.length() % 4) % 4;
        // For a 22-character input, (4 - 22 % 4) % 4 = 2, so two "=" are appended; a length
        // already divisible by 4 gets none.
        for (int i = 0; i < padding; i++) {
            standardBase64 += "=";
        }
        return standardBase64;
    }

    // 用 0 字节补齐密钥到 16 字节的倍数
    private static byte[] padKey(String key) {
        int keyLength = key.getBytes().length;
        // Key byte lengths round up: 10 becomes 16, 20 becomes 32 and 40 becomes 48. AES accepts
        // only 16, 24 or 32 bytes, so a 48-byte key makes init throw and the caller return null.
        int padding = (16 - (keyLength % 16)) % 16;
        int paddedKeyLength = keyLength + padding;
        byte[] paddedKey = new byte[paddedKeyLength];
        System.arraycopy(key.getBytes(), 0, paddedKey, 0, keyLength);
        for (int i = keyLength; i < paddedKeyLength; i++) {
            paddedKey[i] = 0; // 填充 0 字节
        }
        return paddedKey;
    }

    // 补齐输入字符串到 16 字节的倍数
    public static String padInputString(String input) {
        // Padding counts bytes in the default charset, and each '\0' adds one byte, so "hello" (5
        // bytes) gains 11 to reach 16; an input already a multiple of 16 is returned unchanged.
        int inputLength = input.getBytes().length;
        if (inputLength % 16 != 0) {
            int padding = 16 - (inputLength % 16);
            StringBuilder paddedResult = new StringBuilder(input);
            for (int i = 0; i < padding; i++) {
                paddedResult.append('\0'); // 添加填充字符
            }
            return paddedResult.toString();
        }
        return input;
    }

}
