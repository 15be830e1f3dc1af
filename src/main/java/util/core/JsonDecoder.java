/*
 * Turns an encoded string into a JSON object. It decodes the string with TextCodec, builds a
 * String from the bytes in the platform default charset, and parses that with fastjson or
 * org.json.
 */
package util.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

import cn.callebex.n2ping.util.TextCodec;

public abstract class JsonDecoder {
    public static JSONObject decodeFastJson(String encrypedJson) {
        // Decrypts with TextCodec and then parses with fastjson. Parse errors are not caught
        // here.
        return JSON.parseObject(new String(TextCodec.decode(encrypedJson)));
    }

    public static org.json.JSONObject decodeJson(String encrypedJson){
        String decryedJson = new String(TextCodec.decode(encrypedJson));
        // Unlike decodeFastJson, a parse error here is printed and the caller gets null.
        try{
            return new org.json.JSONObject(decryedJson);
        }catch (JSONException ex){
            ex.printStackTrace();
            return null;
        }
    }
}
