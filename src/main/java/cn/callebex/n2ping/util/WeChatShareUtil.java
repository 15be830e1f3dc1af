/*
 * Shares a web page link with a title and description through the WeChat SDK.
 */
package cn.callebex.n2ping.util;

import cn.callebex.n2ping.BaseClass.BaseInfo;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * Shares a web page through WeChat; scene 0 is a chat, 1 the moments timeline.
 */
public abstract class WeChatShareUtil {
    public static void shareWebpage(String title, String url, String description, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp gives each request its own transaction tag, so replies can be matched to
        // requests.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        // BaseInfo.app_wx_api must be non-null before sharing.
        BaseInfo.app_wx_api.sendReq(req);
    }
}
