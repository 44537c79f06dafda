/*
 * Generates hex signatures along with the timestamp and nonce values used with them. signGen
 * hashes three values with SHA-1. The three signGenForMOpenApi variants share one scheme: drop the
 * "sign" entry and empty values, sort the "key=value" pairs, join them with "&", and append the
 * security key before hashing with SHA-1 or MD5. They differ in where sign_type comes from, but
 * each path that cannot pick a digest logs an error and returns an empty string. No state is
 * shared between calls.
 */
package tools.utils;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtil.class);

    public static String signGen(String secure_key, String timestamp, String nonce) throws NoSuchAlgorithmException {
        // The three values are sorted as strings, so argument order does not matter; ("k",
        // "1611030012", "1") joins as "11611030012k", since the shorter "1" comes first and digits
        // sort before letters.
        String[] keys = new String[] { secure_key, timestamp, nonce };
        Arrays.sort(keys);
        String keyStr = String.join("", keys);

        // "SHA" is the JDK alias for SHA-1, which gives 20 bytes and therefore 40 hex characters.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA");
        // getBytes() without an argument uses the platform default charset, whereas GenerateSign
        // fixes UTF-8.
        byte[] cipher_bytes = messageDigest.digest(keyStr.getBytes());

        String signature = Hex.encodeHexString(cipher_bytes);
        LOGGER.info("signature = {}", signature);
        return signature;
    }

    public static String getTimestampAsSecond() {
        Date date = new Date();
        // Integer division drops the milliseconds, so 1615865008940 becomes "1615865008".
        return String.valueOf(date.getTime() / 1000);
    }

    public static long getTimestampAsMilliSecond() {
        Date date = new Date();
        long timestamp = date.getTime();
        LOGGER.info("timestamp = {}", timestamp);
        return timestamp;
    }

    public static String getNonce() {
        int max = 999999;
        int min = 100000;
        Random random = new Random();
        // nextInt(max) yields 0 to 999998, the modulo by 900000 folds that into 0 to 899999, and
        // adding min shifts it, so the nonce is always six digits from 100000 to 999999; for
        // example, 950000 gives 50000 + 100000 = 150000.
        int s = random.nextInt(max) % (max - min + 1) + min;
        return String.valueOf(s);
    }

    // 按参数名排序拼接后加上security_key, 用指定的sign_type生成签名
    public static String signGenForMOpenApi(String security_key, String sign_type, Map<String, String> params_map) throws NoSuchAlgorithmException {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : params_map.entrySet()) {
            // Excluding "sign" lets a map that already holds a signature be passed in without that
            // value entering the hash; empty values are left out entirely rather than joined as
            // "key=".
            if ( !"sign".contentEquals(entry.getKey())  && !"".contentEquals(entry.getValue()) ) {
                list.add(entry.getKey() + "=" + entry.getValue());
            }
        }

        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        // Sorting the joined strings fixes the order no matter how the HashMap iterates.
        Arrays.sort(keys);
        // For {user_id=1234}, the hashed text is "user_id=1234" immediately followed by the key.
        String keyStr = String.join("&", keys) + security_key;

        MessageDigest messageDigest = null;
        // Matching is exact and case-sensitive, so "sha" or "SHA-1" leave messageDigest null and
        // the method returns an empty string.
        if ( "SHA".contentEquals(sign_type) ) {
            messageDigest = MessageDigest.getInstance("SHA");
        } else if ( "MD5".contentEquals(sign_type) ) {
            messageDigest = MessageDigest.getInstance("MD5");
        }

        if (messageDigest != null) {
            byte[] cipher_bytes = messageDigest.digest(keyStr.getBytes());
            String signature = Hex.encodeHexString(cipher_bytes);
            LOGGER.info("signature = {}", signature);
            return signature;
        } else {
            LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            return "";
        }
    }

    // 按参数名排序拼接后加上security_key, 用参数中的sign_type生成签名
    public static String signGenForMOpenApi(String security_key, Map<String, Object> params_map) throws NoSuchAlgorithmException {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : params_map.entrySet()) {
            // String.valueOf turns a null value into "null", so such an entry is signed as
            // "key=null" rather than dropped.
            if ( !"sign".contentEquals(entry.getKey()) && !"".contentEquals(String.valueOf(entry.getValue())) ) {
                list.add(entry.getKey() + "=" + String.valueOf(entry.getValue()));
            }
        }

        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        Arrays.sort(keys);
        // sign_type is not excluded, so it is part of the signed text. The main example hashes
        // "currency=usd&date=2020-12-18&region=jp&role_id=459&sign_type=MD5&time_zone=0&timestamp=1615712181481&user_id=459&version=2.0"
        // plus the key; time_zone sorts before timestamp because '_' precedes 's'.
        String keyStr = String.join("&", keys) + security_key;

        MessageDigest messageDigest = null;
        // The digest is chosen from the map's own sign_type; if that key is absent, or its value
        // is neither SHA nor MD5, the method logs an error and falls through to the empty return.
        if ( params_map.containsKey("sign_type") ) {
            String sign_type = String.valueOf(params_map.get("sign_type"));
            if ( "SHA".contentEquals(sign_type) ) {
                messageDigest = MessageDigest.getInstance("SHA");
            } else if ( "MD5".contentEquals(sign_type) ) {
                messageDigest = MessageDigest.getInstance("MD5");
            } else {
                LOGGER.error("[Error]: 传入的Map对象中的sign_type的值既不是SHA也不是MD5。");
            }

            if (messageDigest != null) {
                byte[] cipher_bytes = messageDigest.digest(keyStr.getBytes());
                String signature = Hex.encodeHexString(cipher_bytes);
                LOGGER.info("signature = {}", signature);
                return signature;
            } else {
                LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            }
        } else {
            LOGGER.error("[Error]: 传入的Map对象中缺少必要的sign_type键。");
        }

        return "";
    }

    /**
     * Same scheme as the Map variant, but entries come from a fastjson JSONObject, so a nested
     * object is signed as its JSON text. Hex is built with "%02x", which gives the same lowercase
     * text as Hex.encodeHexString.
     */
    public static String signGenForMOpenApiNew(String security_key, JSONObject reqJSONObject) throws NoSuchAlgorithmException {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : reqJSONObject.entrySet()) {
            if ( !"sign".contentEquals(entry.getKey()) && !"".contentEquals(String.valueOf(entry.getValue())) ) {
                list.add(entry.getKey() + "=" + String.valueOf(entry.getValue()));
            }
        }

        String[] keys = new String[list.size()];
        keys = list.toArray(keys);
        Arrays.sort(keys);
        String keyStr = String.join("&", keys) + security_key;

        MessageDigest messageDigest = null;
        if ( reqJSONObject.containsKey("sign_type") ) {
            String sign_type = String.valueOf(reqJSONObject.get("sign_type"));
            if ( "SHA".contentEquals(sign_type) ) {
                messageDigest = MessageDigest.getInstance("SHA");
            } else if ( "MD5".contentEquals(sign_type) ) {
                messageDigest = MessageDigest.getInstance("MD5");
            } else {
                LOGGER.error("[Error]: 传入的Map对象中的sign_type的值既不是SHA也不是MD5。");
            }

            if (messageDigest != null) {
                byte[] cipher_bytes = messageDigest.digest(keyStr.getBytes());
                StringBuilder sb = new StringBuilder();
                for (byte b : cipher_bytes) {
                    sb.append(String.format("%02x", b));
                }

                String signature = sb.toString();
                LOGGER.info("signature = {}", signature);
                return signature;
            } else {
                LOGGER.error("通过{}创建MessageDigest类型对象messageDigest失败。", sign_type);
            }
        } else {
            LOGGER.error("[Error]: 传入的Map对象中缺少必要的sign_type键。");
        }

        return "";
    }
    public static void main(String[] args) {
        LOGGER.info(getNonce());

        try {
            String sign = signGen("YOUR_SECURE_KEY", "1611030012", "1");
            // Compares the result against a fixed expected hex string and only logs whether they
            // match; a mismatch does not stop the run.
            if ("69b8d77d15cb0d5b0019a2092fc76db1a980f938".contentEquals(sign)) {
                LOGGER.info("[正确]Java 与 Python generate sign，结果一致。");
            } else {
                LOGGER.info("[错误]Java 与 Python generate sign，结果不一致。");
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        LOGGER.info("***********************");
        Map<String, String> params_map = new HashMap<>();
        params_map.put("user_id", "1234");
        try {
            // The return value is ignored, so the signature is visible only through the info log
            // inside the method.
            signGenForMOpenApi("YOUR_SECURE_KEY", "MD5", params_map);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        LOGGER.info("***********************");

        Map<String, Object> params_map1 = new HashMap<>();
        params_map1.put("currency", "usd");
        params_map1.put("time_zone", "0");
        params_map1.put("date", "2020-12-18");
        params_map1.put("region", "jp");
        params_map1.put("timestamp", "1615712181481");
        params_map1.put("user_id", "459");
        params_map1.put("role_id", "459");
        params_map1.put("version", "2.0");
        params_map1.put("sign_type", "MD5");

        System.out.println(params_map1);
        try {
            signGenForMOpenApi("xxxxsecure_key", params_map1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
