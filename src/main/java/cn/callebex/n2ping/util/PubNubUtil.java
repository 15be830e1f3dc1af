/*
 * Runs one process-wide PubNub subscription and forwards its messages to two optional listeners,
 * one for line-change notices and one for TV device status. startSubscription builds the client
 * from BaseInfo keys and switches, subscribes to the line-change channel, the device channel, both
 * or neither, and attaches a callback that reconnects after unexpected disconnects and timeouts.
 * Listeners can be set or cleared at any time because the callback reads them when each message
 * arrives. release relies on the client created by startSubscription.
 */
package cn.callebex.n2ping.util;

import cn.callebex.n2ping.BaseClass.BaseInfo;

import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;

public class PubNubUtil {
    private static PubNubUtil instance = new PubNubUtil();

    public static PubNubUtil getInstance() {
        return instance;
    }

    private ChangeLineListener changeLineListener;
    private TvListener tvListener;

    public void setChangeLineListener(ChangeLineListener changeLineListener) {
        this.changeLineListener = changeLineListener;
    }

    public void setTvListener(TvListener tvListener) {
        this.tvListener = tvListener;
    }

    private PubNub pubNub;
    private SubscribeCallback subscribeCallback;
    /** PubNub host (host:port) over plain http, a setting (-Dn2ping.pubnub); null keeps the client's default origin. */
    public static String origin = System.getProperty("n2ping.pubnub");

    private PubNubUtil() {

    }

    public void release() {
        // Only the callback and the listeners are detached; the client and its channel
        // subscriptions are left as they are.
        pubNub.removeListener(subscribeCallback);
        changeLineListener = null;
        tvListener = null;
    }

    public void clearTvListener() {
        tvListener = null;
    }

    public void startSubscription() {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(BaseInfo.subscribe_key);
        pnConfiguration.setPublishKey(BaseInfo.publish_key);
        // The PubNub identity joins a fixed prefix with the value of BaseInfo.getMac().
        pnConfiguration.setUuid("dortevo:android:" + BaseInfo.getMac());
        if (origin != null) {
            pnConfiguration.setOrigin(origin);
            // setSecure(false) makes the client use plain http for the custom origin; without a
            // setting the library's defaults are kept.
            pnConfiguration.setSecure(false);
        }
        pubNub = new PubNub(pnConfiguration);
        // 如果线路切换开 并且 开启TV 连接两个通道, 只开启线路切换，只开启TV 分别开启一个
        if (BaseInfo.export_switch == 1 && BaseInfo.tv_switch == 1) {
            pubNub.subscribe()
                    .channels(Arrays.asList(BaseInfo.export_channel_name, BaseInfo.pubnubChannel))
                    .execute();
        } else if (BaseInfo.export_switch == 1) {
            pubNub.subscribe()
                    .channels(Arrays.asList(BaseInfo.export_channel_name))
                    .execute();
        } else if (BaseInfo.tv_switch == 1) {
            pubNub.subscribe()
                    .channels(Arrays.asList(BaseInfo.pubnubChannel))
                    .execute();
        }

        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                    pubnub.reconnect();
                } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                    pubnub.reconnect();
                }
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // Line-change messages are matched by this literal channel name, not by
                // BaseInfo.export_channel_name, so they reach the listener only when the two are
                // equal.
                if (message.getChannel().equals("dortevo_export_pro")) {// 切换通知频道是"dortevo_export_pro"
                    // The field is copied to a local first, so a concurrent setter or release
                    // can't null it between the check and the call.
                    ChangeLineListener lineListener = changeLineListener;
                    if (lineListener != null) {
                        lineListener.onLineChanged(message);
                    }
                }
                if(message.getChannel().equals(BaseInfo.pubnubChannel)){// 设备通信频道
                    TvListener tvListener = PubNubUtil.this.tvListener;
                    if (tvListener != null) {
                        JsonObject jsonObject = null;
                        try {
                            jsonObject = message.getMessage().getAsJsonObject();
                            // A missing type or status key or a non-object payload throws here and
                            // is only printed, so no TV callback fires.
                            String type = jsonObject.get("type").getAsString();  // 类型 android_tv
                            int status = jsonObject.get("status").getAsInt(); // 状态 0 待机; 1 使用; 2 失联
                            // Only android_tv messages count; status 0, 1 and 2 map to idle,
                            // active and offline, and any other value is ignored.
                            if(type.equals("android_tv")) {
                                if (status == 0) {
                                    tvListener.onIdle();
                                }
                                if (status == 1) {
                                    tvListener.onActive();
                                }
                                if (status == 2) {
                                    tvListener.onOffline();
                                }
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                }
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        };
        pubNub.addListener(subscribeCallback);
    }
    /**
     * Listener bases with empty default methods, so callers override only the events they need.
     */
    public static class TvListener{
        public void onIdle() {
        }
        public void onActive() {
        }
        public void onOffline() {
        }
    }
    public static class ChangeLineListener{
        public void onLineChanged(PNMessageResult message) {
        }
    }
}
