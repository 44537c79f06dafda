/*
 * Builds request signatures. A parameter map or JSON object is flattened into "key=value" pairs,
 * which are sorted and joined with "&". generateSign then appends the fixed securityKey and hashes
 * the UTF-8 bytes into lowercase hex. main shows the expected call order: getSignStr first, then
 * generateSign on its result.
 */
package tools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.json.AutoComparation;

public class GenerateSign {

    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    private static final String securityKey = "YOUR_SECURITY_KEY";

    public static String getSignStr(Map<String, String> params) {
        List<String> paramStr = new ArrayList<>(params.size());
        for (String key : params.keySet()) {
            paramStr.add(key + "=" + params.get(key));
        }
        // Sorts whole "key=value" strings rather than keys, so {b=2, a=1} becomes "a=1&b=2" and
        // the result does not depend on the map's iteration order.
        Collections.sort(paramStr);
        return String.join("&", paramStr);
    }

    public static String getSignStr(JSONObject jsonObject) {
        List<String> paramStrList = new ArrayList<>();
        System.out.println(JSON.toJSONString(jsonObject, true));
        // AutoComparation fills the list with the pairs; the prints before and after sorting only
        // write to the console.
        AutoComparation.setKeyValueToList(jsonObject, paramStrList);

        System.out.println(paramStrList);
        Collections.sort(paramStrList);
        System.out.println(paramStrList);
        return String.join("&", paramStrList);
    }

    /**
     * 生成签名.
     * @param content 原始内容
     * @param algorithm 算法（MD5或SHA-1）
     * @return 签名
     */
    public static String generateSign(String content, String algorithm) {

        // The key goes after the joined pairs with no separator, so the digest covers "a=1&b=2"
        // immediately followed by the key.
        content += securityKey;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException that
            // wraps the checked one.
            throw new IllegalArgumentException(e);
        }
        return bytesToHex(md.digest(content.getBytes(UTF_8)));
    }

    /**
     * 字节转十六进制字符串.
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and every byte
            // gives exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) {

        JSONObject requestParamJSONObject = new JSONObject(true);
        requestParamJSONObject.put("user_id", 45507);
        requestParamJSONObject.put("role_id", 45507);
        requestParamJSONObject.put("timestamp", 1615865008940L);
        requestParamJSONObject.put("sign_type", "MD5");
        requestParamJSONObject.put("version", "2.0");
        requestParamJSONObject.put("app_id", 50030393);
        JSONObject network_conf_object = new JSONObject(true);
        network_conf_object.put("network", 1);
        network_conf_object.put("app_id", 50030393);
        network_conf_object.put("app_key", "new app_key");
        requestParamJSONObject.put("network_conf", network_conf_object);

        Map<String, String> map = new HashMap<>();
        // The nested network_conf object goes in through String.valueOf, so it is signed as its
        // JSON text, not as separate pairs.
        for (String key : requestParamJSONObject.keySet()) {
            map.put(key, String.valueOf(requestParamJSONObject.get(key)));
        }
        System.out.println(map);

        System.out.printf("sign: %s\n", generateSign(getSignStr(map), "MD5"));
    }
}
