/*
 * Maps each backend operation onto one POST to BaseString.PRE plus a path. The body is built by
 * payload, or encoded from a ready JSONObject or Gson bean. Many operations come in pairs: a build
 * method returns the encoded body and a send method posts it, so callers can keep or reuse a body.
 * A few lookups and the code URL use GET, and log files go as multipart. Values such as uid,
 * language, login token and MAC are read from BaseInfo when a body is built, so a body built early
 * carries the values of that moment.
 */
package cn.callebex.n2ping.WebAPI;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;

import java.io.File;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.bean.ExportReport;
import cn.callebex.n2ping.bean.ExportStatus;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI.CallebexCallback;
import cn.callebex.n2ping.util.TextCodec;

/**
 * The backend API. Each request POSTs a TextCodec-encoded JSON body to BaseString.PRE + path; every
 * reply is the encoded envelope {"code","info","data"}.
 */
public abstract class WebAPI {
    /**
     * One shared Gson instance serialises every payload map and the export beans.
     */
    static final Gson GSON = new Gson();

    /** Encodes the key/value pairs as a JSON object; org.json values stay JSON. */
    static String payload(Object... kv) {
        // Arguments are read as alternating key and value, and insertion order is kept, so the
        // JSON lists keys in the order given. An odd count throws ArrayIndexOutOfBoundsException
        // at the last key, a non-String key throws ClassCastException, and a repeated key keeps
        // the later value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // A JSONObject is parsed again into a Gson tree so it is nested as an object rather
            // than serialised through its own fields; for example payload("data", {"a":1}) yields
            // {"data":{"a":1}} before encoding.
            map.put((String) kv[i], v instanceof JSONObject ? JsonParser.parseString(v.toString()) : v);
        }
        // With Gson's default settings a null value, such as an unset uid, is left out of the JSON
        // instead of being written as null.
        return TextCodec.encode(GSON.toJson(map));
    }

    static void post(String path, String payload, CallebexCallback callback) {
        RequestParams params = new RequestParams(BaseString.PRE + path);
        params.setBodyContent(payload);
        // A null callback is replaced by a plain CallebexCallback, so reports sent without a
        // callback still have a handler.
        CallebexWebAPI.send(HttpMethod.POST, params, callback == null ? new CallebexCallback() : callback);
    }

    // ---- start-up, configuration, public IP
    public static String buildClientInfoPayload() {
        // Uses only client constants, so the result can be built once and reused.
        return payload("client_version", BaseString.CLIENT_VERSION, "platform", BaseString.SYSTEM, "plat", BaseString.SYSTEM_PLAT);
    }

    public static void fetchStartupParameters(String payload, CallebexCallback callback) {
        post("api/app/config", payload, callback);
    }

    public static void uploadClientVersion(String uid, CallebexCallback callback) {
        post("api/app/version", payload("uid", uid, "client_version", BaseString.CLIENT_VERSION), callback);
    }

    public static String buildAppStartParams() {
        // Reads BaseInfo.uid and SystemLanguage at call time, so build it after both are set.
        return payload("uid", BaseInfo.uid, "client_version", BaseString.CLIENT_VERSION, "language", BaseInfo.SystemLanguage);
    }

    public static void requestAppStart(String payload, CallebexCallback callback) {
        post("api/app/start", payload, callback);
    }

    public static void queryIpIpip(CallebexCallback callback) {
        // Plain GETs to the entries of BaseString.IP_LOOKUP, bypassing post and payload.
        CallebexWebAPI.get(BaseString.IP_LOOKUP[0], callback);
    }

    public static void queryCipCc(CallebexCallback callback) {
        CallebexWebAPI.get(BaseString.IP_LOOKUP[1], callback);
    }

    public static void queryMyIp(CallebexCallback callback) {
        CallebexWebAPI.get(BaseString.IP_LOOKUP[2], callback);
    }

    /** provider: 1 ipip, 2 cip.cc, 3 plain; content: that lookup's raw text. */
    public static void getIpInformation(int provider, String content, CallebexCallback callback) {
        post("api/ip/info", payload("provider", provider, "content", content), callback);
    }

    public static void getPingIp(String ip, CallebexCallback callback) {
        // The uid comes from BaseInfo, not from an argument.
        post("api/ip/ping", payload("uid", BaseInfo.uid, "ip", ip), callback);
    }

    /** Asks for the URL and sha1 of the IP area/ISP file. */
    public static void requestIspData(String payload, CallebexCallback callback) {
        post("api/isp", payload, callback);
    }

    // ---- login
    public static void smsLogin(String phone, String countryCode, String code, CallebexCallback callback) {
        // device_id is taken from BaseInfo.getMac instead of being passed in, unlike guestLogin.
        post("api/login/sms", payload("phone_number", phone, "country_code", countryCode, "code", code, "device_id", BaseInfo.getMac()), callback);
    }

    public static void guestLogin(String deviceId, CallebexCallback callback) {
        post("api/login/guest", payload("device_id", deviceId), callback);
    }

    public static void loginWithToken(String loginToken, CallebexCallback callback) {
        post("api/login/token", payload("login_token", loginToken), callback);
    }

    public static void unionLogin(String accessToken, String headImgUrl, String unionId, String provider, String nickname, String authCode, CallebexCallback callback) {
        // The unionId argument is sent as identity, and the unionid field gets "" because the last
        // argument here is an empty string.
        unionLoginOnly(buildThirdAccountBindPayload(accessToken, headImgUrl, unionId, provider, nickname, authCode, ""), callback);
    }

    public static JSONObject buildThirdAccountBindPayload(String accessToken, String headImgUrl, String identity, String provider, String nickname, String authCode, String unionId) {
        try {
            // In org.json, putting a null value removes that key rather than storing null, so a
            // null argument is simply absent from the body.
            return new JSONObject().put("access_token", accessToken).put("headimgurl", headImgUrl).put("identity", identity)
                    .put("provider", provider).put("nickname", nickname).put("auth_code", authCode).put("unionid", unionId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void unionLoginOnly(JSONObject json, CallebexCallback callback) {
        // Bypasses payload: the JSONObject's text is encoded as it is.
        post("api/login/union", TextCodec.encode(json.toString()), callback);
    }

    public static void getAlipayAuthInfo(CallebexCallback callback) {
        post("api/alipay/auth_info", payload("uid", BaseInfo.uid), callback);
    }

    // ---- SMS / voice codes and phone
    public static String buildSmsCodePayload(String countryCode, String phone, String scene, String validate) {
        // Same as buildSmsCodeWithMethodPayload with method "SMS"; validate is passed through
        // unchanged.
        return buildSmsCodeWithMethodPayload(countryCode, phone, scene, "SMS", validate);
    }

    public static String buildSmsCodeWithMethodPayload(String countryCode, String phone, String scene, String method, String validate) {
        return payload("country_code", countryCode, "phone_number", phone, "type", scene, "method", method, "validate", validate, "uid", BaseInfo.uid);
    }

    /** Sends an SMS or voice code. */
    public static void verifyPhoneCode(String payload, CallebexCallback callback) {
        // Posts to api/sms/send, so this sends a code; the code is checked through verifyPhone.
        post("api/sms/send", payload, callback);
    }

    public static String buildMessageCodeUrl(String countryCode, String phone, String scene, String validate) {
        return buildVoiceCodeUrl(countryCode, phone, scene, "SMS", validate);
    }

    public static String buildVoiceCodeUrl(String countryCode, String phone, String scene, String method, String validate) {
        try {
            // The same encoded body travels as the p query parameter of a GET, URL-encoded so it
            // arrives as a single value; pass the result to requestCode.
            return BaseString.PRE + "api/sms/send?p=" + URLEncoder.encode(buildSmsCodeWithMethodPayload(countryCode, phone, scene, method, validate), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    public static void requestCode(String url, CallebexCallback callback) {
        CallebexWebAPI.get(url, callback);
    }

    public static void verifyPhone(String uid, String scene, String code, CallebexCallback callback) {
        // scene goes out under type, the same key buildSmsCodeWithMethodPayload uses for it.
        post("api/phone/verify", payload("uid", uid, "type", scene, "code", code), callback);
    }

    public static void unbindPhone(String uid, String code, CallebexCallback callback) {
        post("api/phone/unbind", payload("uid", uid, "code", code), callback);
    }

    public static void bindPhone(String uid, String countryCode, String phone, String code, CallebexCallback callback) {
        post("api/phone/bind", payload("uid", uid, "country_code", countryCode, "phone_number", phone, "code", code), callback);
    }

    public static void bindNewPhone(String uid, String countryCode, String phone, String code, CallebexCallback callback) {
        // Same body as bindPhone; only the path differs.
        post("api/phone/change", payload("uid", uid, "country_code", countryCode, "phone_number", phone, "code", code), callback);
    }

    // ---- linked accounts
    public static String buildThirdAccountUidPayload(String accessToken, String headImgUrl, String unionId, String provider, String nickname, int uid, String authCode) {
        // uid is an int here, so it goes out as a JSON number; unionId is sent as identity.
        return payload("access_token", accessToken, "headimgurl", headImgUrl, "identity", unionId, "provider", provider, "nickname", nickname, "uid", uid, "auth_code", authCode);
    }

    public static void linkSns(String payload, CallebexCallback callback) {
        post("api/sns/link", payload, callback);
    }

    public static String buildUidLanguagePayload(int uid) {
        // Converts the int uid to text, so this body carries uid as a string, unlike
        // buildIntUidPayload.
        return buildLanguagePayload(String.valueOf(uid));
    }

    public static void getLinkedSns(String payload, CallebexCallback callback) {
        post("api/sns/linked", payload, callback);
    }

    public static void unbindSns(String uid, String provider, CallebexCallback callback) {
        post("api/sns/unlink", payload("uid", uid, "provider", provider), callback);
    }

    // ---- log out and account cancellation
    public static String buildLogoutPayload(String uid) {
        // Includes BaseInfo.loginToken as it stands when the body is built.
        return payload("uid", uid, "login_token", BaseInfo.loginToken);
    }

    public static void logout(String payload, CallebexCallback callback) {
        post("api/logout", payload, callback);
    }

    public static void applyLogout(String uid, CallebexCallback callback) {
        post("api/account/cancel/apply", payload("uid", uid), callback);
    }

    public static void confirmPhoneLogout(String uid, String code, String phone, String countryCode, CallebexCallback callback) {
        post("api/account/cancel/confirm_phone", payload("uid", uid, "code", code, "phone_number", phone, "country_code", countryCode), callback);
    }

    public static void confirmWechatLogout(String uid, String unionId, CallebexCallback callback) {
        // unionId goes out as identity, as it does in the login bodies.
        post("api/account/cancel/confirm_wechat", payload("uid", uid, "identity", unionId), callback);
    }

    public static void completeLogout(String uid, CallebexCallback callback) {
        post("api/account/cancel/complete", payload("uid", uid), callback);
    }

    // ---- real-name verification
    public static void certifyInit(String realName, String idNumber, String metaInfo, String uid, CallebexCallback callback) {
        post("api/certify/init", payload("real_name", realName, "id_number", idNumber, "meta_info", metaInfo, "uid", uid), callback);
    }

    public static void queryCertify(String certifyId, String uid, CallebexCallback callback) {
        post("api/certify/query", payload("certify_id", certifyId, "uid", uid), callback);
    }

    // ---- profile, packages, purchases
    public static String buildLanguagePayload(String uid) {
        // buildUserInfoParams, buildPackagePriceParams and buildUidLanguagePayload all return
        // exactly this body.
        return payload("uid", uid, "language", BaseInfo.SystemLanguage);
    }

    public static void getProfile(String payload, CallebexCallback callback) {
        post("api/user/profile", payload, callback);
    }

    public static String buildUserInfoParams(String uid) {
        return buildLanguagePayload(uid);
    }

    public static void requestUserInfo(String payload, CallebexCallback callback) {
        post("api/user/info", payload, callback);
    }

    public static String buildIntUidPayload(String uid) {
        // parseInt turns uid into a JSON number here; a non-numeric uid throws
        // NumberFormatException before anything is sent.
        return payload("uid", Integer.parseInt(uid), "language", BaseInfo.SystemLanguage);
    }

    public static void listPackages(String payload, CallebexCallback callback) {
        post("api/package/list", payload, callback);
    }

    public static String buildPackagePriceParams(String uid) {
        return buildLanguagePayload(uid);
    }

    public static void requestPackagePrice(String payload, CallebexCallback callback) {
        post("api/package/price", payload, callback);
    }

    public static void checkPackagePause(int uid, CallebexCallback callback) {
        post("api/package/pause", payload("uid", uid), callback);
    }

    public static String buildBundleModeParams(int uid) {
        // The body holds only uid, as a JSON number.
        return payload("uid", uid);
    }

    public static void requestBundleMode(String payload, CallebexCallback callback) {
        post("api/bundle_mode", payload, callback);
    }

    /** aes: the TextCodec-encoded purchase (signature, original JSON, token). */
    public static void finishGooglePurchase(String uid, String aes, boolean subscription, CallebexCallback callback) {
        // subscription goes out as a JSON boolean next to the encoded purchase string.
        post("api/pay/google", payload("uid", uid, "data", aes, "subscription", subscription), callback);
    }

    public static void checkAlipaySubscription(CallebexCallback callback) {
        post("api/alipay/subscription", payload("uid", BaseInfo.uid), callback);
    }

    public static void ackAlipaySubscription(int agreementId, CallebexCallback callback) {
        // agreementId is sent as a JSON number alongside BaseInfo.uid.
        post("api/alipay/subscription/ack", payload("uid", BaseInfo.uid, "agreement_id", agreementId), callback);
    }

    public static void getCoffeeDownloadLink(CallebexCallback callback) {
        post("api/coffee/download", payload("uid", BaseInfo.uid), callback);
    }

    // ---- acceleration
    public static String buildRuleListParams(String uid, int mode, int platform, String webTime) {
        // Besides the arguments, the device MAC from BaseInfo.getMac is added.
        return payload("uid", uid, "mode", mode, "platform", platform, "web_time", webTime, "mac", BaseInfo.getMac());
    }

    public static void requestRuleList(String payload, CallebexCallback callback) {
        post("api/rules", payload, callback);
    }

    public static String buildStopSpeedParams(String uid, long flowId) {
        return payload("uid", uid, "flow_id", flowId);
    }

    public static void requestStopSpeed(String payload, CallebexCallback callback) {
        post("api/speed/stop", payload, callback);
    }

    public static void requestUpdateAcc(String data, CallebexCallback callback) {
        // data is a plain string, so text that holds JSON is sent as an escaped string rather than
        // nested.
        post("api/speed/update", payload("uid", BaseInfo.uid, "data", data), callback);
    }

    public static String buildHeartbeatParams(String uid, String mac) {
        // Carries whatever BaseInfo.loginToken holds each time it is built.
        return payload("uid", uid, "mac", mac, "login_token", BaseInfo.loginToken);
    }

    public static void sendHeartbeat(String payload, CallebexCallback callback) {
        post("api/heartbeat", payload, callback);
    }

    public static void reportSpeedLog(String uid, String code, String msg, String detail) {
        // Passes null, so the default callback from post handles the reply and the caller gets no
        // result.
        post("api/report/speed_log", payload("uid", uid, "code", code, "msg", msg, "detail", detail), null);
    }

    public static void reportTrafficGroup(String reportId, int reportType, List list, CallebexCallback callback) {
        // The uid key carries reportId, not BaseInfo.uid, and Gson serialises list element by
        // element.
        post("api/report/traffic", payload("uid", reportId, "type", reportType, "list", list), callback);
    }

    public static void postExportStatus(ExportStatus status, CallebexCallback callback) {
        // Gson writes the bean's fields directly as the body, without payload's key/value map.
        post("api/export/status", TextCodec.encode(GSON.toJson(status)), callback);
    }

    public static void submitExportReport(ExportReport report, CallebexCallback callback) {
        post("api/export/report", TextCodec.encode(GSON.toJson(report)), callback);
    }

    public static String buildPathSwitchPayload(boolean isExit, String eventId, long upRate, long switchTime, List oldPath, List oldDnsPath, List newPath, List newDnsPath, String appEventId) {
        // Each List becomes a JSON array; the booleans and longs stay JSON booleans and numbers.
        return payload("uid", BaseInfo.uid, "is_exit", isExit, "event_id", eventId, "up_rate", upRate, "switch_time", switchTime,
                "old_path", oldPath, "old_dns_path", oldDnsPath, "new_path", newPath, "new_dns_path", newDnsPath, "app_event_id", appEventId);
    }

    public static void reportPathSwitch(String payload, CallebexCallback callback) {
        post("api/report/path_switch", payload, callback);
    }

    public static String buildPathReportPayload(List paths, Context context, boolean isDns) {
        // Only the package name is read from context.
        return payload("uid", BaseInfo.uid, "package", context.getPackageName(), "is_dns", isDns, "paths", paths);
    }

    public static void reportPathBatch(String payload, CallebexCallback callback) {
        post("api/report/paths", payload, callback);
    }

    // ---- speed page extras
    public static void requestSurvey(String uid, CallebexCallback callback) {
        post("api/survey", payload("uid", uid, "language", BaseInfo.SystemLanguage), callback);
    }

    public static void requestRedPacket(String uid, int type, CallebexCallback callback) {
        post("api/red_packet", payload("uid", uid, "type", type), callback);
    }

    public static void reportAdWatched(String uid, String adId, int type, CallebexCallback callback) {
        post("api/ad/watched", payload("uid", uid, "ad_id", adId, "type", type), callback);
    }

    public static void submitEvaluation(int stars, int reasonId, CallebexCallback callback) {
        // The stars argument is sent under the key star.
        post("api/evaluation", payload("uid", BaseInfo.uid, "star", stars, "reason_id", reasonId), callback);
    }

    // ---- events, feedback, logs
    public static void reportEvent(String uid, String event, CallebexCallback callback) {
        post("api/event/click", payload("uid", uid, "event", event), callback);
    }

    public static void reportStatisticsEvent(String event, String label) {
        post("api/event/stat", payload("uid", BaseInfo.uid, "event", event, "label", label), null);
    }

    public static void reportWithIpType(String action, String scene) {
        post("api/event/invest", payload("uid", BaseInfo.uid, "action", action, "scene", scene), null);
    }

    public static void postEvent(String event, JSONObject data, CallebexCallback callback) {
        // data is a JSONObject, so payload nests it as an object instead of a string.
        post("api/event/log", payload("uid", BaseInfo.uid, "event", event, "data", data), callback);
    }

    public static void feedbackLanguage(String uid, String res, CallebexCallback callback) {
        post("api/feedback/language", payload("uid", uid, "res", res, "language", BaseInfo.SystemLanguage), callback);
    }

    public static void openFeedback(String uid, String res, CallebexCallback callback) {
        post("api/feedback/open", payload("uid", uid, "res", res), callback);
    }

    public static void reportFeedback(String uid, String feedbackId, String res, int rating, String text, String tags, CallebexCallback callback) {
        // tags is sent as one string value, not as an array.
        post("api/feedback/report", payload("uid", uid, "feedback_id", feedbackId, "res", res, "rating", rating, "text", text, "tags", tags), callback);
    }

    public static void submitFeedbackStar(int rating, int reasonId, CallebexCallback callback) {
        post("api/feedback/star", payload("uid", BaseInfo.uid, "rating", rating, "reason_id", reasonId), callback);
    }

    public static String buildFeedbackPayload(String uid, String text) {
        return payload("uid", uid, "text", text);
    }

    public static void reportClientLog(String payload, CallebexCallback callback) {
        post("api/report/client_log", payload, callback);
    }

    public static void fetchLogUploadUrl(String uid, CallebexCallback callback) {
        post("api/log/upload_url", payload("uid", uid), callback);
    }

    /** Uploads the file as multipart to BaseInfo.logFileUploadUrl. */
    public static void uploadLogFile(File file, CallebexCallback callback) {
        // BaseInfo.logFileUploadUrl is used as the full URL, with no BaseString.PRE prefix, so
        // that field must hold a URL before this is called. The file is not TextCodec-encoded.
        RequestParams params = new RequestParams(BaseInfo.logFileUploadUrl);
        params.setMultipart(true);
        params.addBodyParameter("file", file);
        // Unlike post, this passes a null callback on unchanged.
        CallebexWebAPI.send(HttpMethod.POST, params, callback);
    }
}
