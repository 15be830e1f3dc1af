/*
 * Measures a network path through one entrance over UDP and records the outcome. run opens a
 * connected non-blocking DatagramChannel, averages ten measureRoundTrip delays, then parses the
 * last reply that measureRoundTrip left in buffer and bytesRead for the loss and delay the far end
 * reports. It then sends five probes and counts replies for up to two seconds to get its own loss
 * rate. Finally it adds the results map to PathList and signals the handler with a message whose
 * obj is 0.
 */
package app.net.probe;

import util.core.DebugLog;
import util.core.PacketEncoder;

import com.blankj.utilcode.util.CloseUtils;

import android.os.Handler;
import android.os.Message;

import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.PathList;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DelayTestThread extends Thread {
    /**
     * Holds the reply stored by the latest measureRoundTrip call that did not throw; run parses it
     * after all ten calls.
     */
    ByteBuffer buffer;
    /**
     * Byte count of that reply, set to 0 when retries run out; the loss loop also reuses it as its
     * read count.
     */
    int bytesRead;
    Entrance entrance;
    Handler handler;
    Map results;
    /**
     * Counts resends across every measureRoundTrip call and is never reset, so once five are used,
     * any later timeout gives up after its first 500 ms.
     */
    int retryCount;
    JSONObject request;

    public DelayTestThread(Entrance entrance, JSONObject request, Handler handler) {
        this.entrance = entrance;
        this.request = request;
        this.handler = handler;
        this.results = new HashMap();
        this.retryCount = 0;
        this.buffer = ByteBuffer.allocate(32767);
    }

    /**
     * Busy-polls for the reply and returns milliseconds since the latest send, so a resend
     * restarts the clock. When retries run out it signals the handler, records zero bytes and
     * returns the time since the last send. An exception returns 100000, which still counts in
     * run's average.
     */
    public long measureRoundTrip(DatagramChannel channel) {
        long startTime;
        try {
            // A fresh buffer per call makes each read start at index 0, which is where run copies
            // from.
            ByteBuffer transferBuffer = ByteBuffer.allocate(32767);
            byte[] packet = PacketEncoder.encodePacket(this.request, 300);
            startTime = System.currentTimeMillis();
            channel.write(ByteBuffer.wrap(packet));
            // poll until a reply arrives; resend after each 500 ms timeout, the retry budget is shared by all calls
            while ((this.bytesRead = channel.read(transferBuffer)) <= 0) {
                if (System.currentTimeMillis() - startTime <= 500) {
                    continue;
                }
                // For example, if earlier calls already used two resends, this call can resend
                // three more times before giving up.
                if (++this.retryCount <= 5) {
                    startTime = System.currentTimeMillis();
                    channel.write(ByteBuffer.wrap(packet));
                    continue;
                }
                Message msg = new Message();
                msg.obj = Integer.valueOf(0);
                this.handler.sendMessage(msg);
                this.bytesRead = 0;
                break;
            }
            long endTime = System.currentTimeMillis();
            // The buffer is not flipped, because run reads its backing array directly rather than
            // through position and limit.
            this.buffer = transferBuffer;
            return endTime - startTime;
        } catch (Exception e) {
            DebugLog.logException("error", e);
            return 100000;
        }
    }

    @Override
    public void run() {
        DatagramChannel channel = null;
        try {
            InetSocketAddress address = new InetSocketAddress(this.entrance.getIp(), Integer.parseInt(this.entrance.getPort()));
            channel = DatagramChannel.open();
            // Connecting fixes the peer, so write needs no address and read only accepts datagrams
            // from that entrance.
            channel.connect(address);
            // Non-blocking mode makes read return 0 when nothing has arrived, which both timeout
            // loops rely on instead of waiting.
            channel.configureBlocking(false);
            ByteBuffer transferBuffer = ByteBuffer.allocate(32767);
            PacketEncoder.encodePacket(this.request, 300);
            // ten round trips; a zero-length measurement is left out of the average
            int times = 10;
            long roundTrip;
            long currentDelay = measureRoundTrip(channel);
            if (currentDelay == 0) {
                times = 10 - 1;
            }
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            roundTrip = measureRoundTrip(channel);
            if (roundTrip == 0) {
                times--;
            }
            currentDelay += roundTrip;
            // For example, nine 40 ms results and one 0 give 360 / 9 = 40. If all ten are zero,
            // times is 0 and the division throws, so nothing reaches PathList.
            long DELAY_A = currentDelay / times;
            DebugLog.logInt("delayA_All", times);
            // the reply carries an 8-byte header before the JSON payload
            byte[] replyBytes = this.buffer.array();
            // A reply shorter than 8 bytes makes this length negative and throws, which ends the
            // run without a result.
            byte[] payloadBytes = new byte[(this.bytesRead - 8)];
            System.arraycopy(replyBytes, 8, payloadBytes, 0, payloadBytes.length);
            String payload = new String(payloadBytes);
            DebugLog.logString("json", payload);
            JSONObject json = new JSONObject(payload);
            // The value is discarded, but a reply without a flag key throws JSONException and
            // stops the run.
            json.getString("flag");
            DebugLog.logString("flag", json.toString());
            // The cast keeps the division in floating point: a reply_count of 8 out of a
            // total_count of 10 gives 1 - 0.8 = 0.2.
            double LOST_B = 1 - ((double) json.getInt("reply_count") / json.getInt("total_count"));
            // Integer division truncates, so 45678 becomes 45.
            long DELAY_B = json.getInt("delay") / 1000;
            this.results.put("EXIT", this.request.get("exit"));
            this.results.put("FLOW_ID", this.request.get("flow_id"));
            this.results.put("FLOW_LEVEL", this.request.get("flow_level"));
            this.results.put("NAT_IP", this.request.get("nat_ip"));
            this.results.put("EXIT_ID", this.request.get("exit_d"));
            this.results.put("ENTRANCE_IP", this.entrance.getIp());
            this.results.put("OBJ", json);
            this.results.put("DELAY_A", Long.valueOf(DELAY_A));
            this.results.put("DELAY_B", Long.valueOf(DELAY_B));
            this.results.put("LOST_B", Double.valueOf(LOST_B));
            this.results.put("ENTRANCE", this.entrance);
            DebugLog.logDouble("delay_A", DELAY_A);
            DebugLog.logDouble("delay_B", DELAY_B);
            DebugLog.logDouble("lost_B", LOST_B);
            JSONObject lossProbe = new JSONObject();
            lossProbe.put("seq", "Android test");
            byte[] lossPacket = PacketEncoder.encodePacket(lossProbe, 500);
            channel.write(ByteBuffer.wrap(lossPacket));
            channel.write(ByteBuffer.wrap(lossPacket));
            channel.write(ByteBuffer.wrap(lossPacket));
            channel.write(ByteBuffer.wrap(lossPacket));
            channel.write(ByteBuffer.wrap(lossPacket));
            // Replies to the loss probes go into a separate buffer, so the parsed reply in the
            // buffer field is untouched; they are only counted.
            transferBuffer = ByteBuffer.allocate(32767);
            long start = System.currentTimeMillis();
            int replyCount = 0;
            // count replies to the five probes for up to two seconds
            while (true) {
                this.bytesRead = channel.read(transferBuffer);
                if (this.bytesRead > 0) {
                    replyCount++;
                    if (replyCount >= 5) {
                        // This is reached only once all five replies have arrived, so it always
                        // stores 0.0.
                        double LOST_A = 1 - (replyCount / 5.0);
                        this.results.put("LOST_A", Double.valueOf(LOST_A));
                        DebugLog.logDouble("lost_A", LOST_A);
                        PathList.add(this.results);
                        Message msg = new Message();
                        msg.obj = Integer.valueOf(0);
                        this.handler.sendMessage(msg);
                        return;
                    }
                }
                long end = System.currentTimeMillis();
                if (end - start >= 2000) {
                    // For example, three replies within two seconds give 1 - 3 / 5.0 = 0.4; the
                    // 5.0 keeps the division from truncating.
                    double LOST_A2 = 1 - (replyCount / 5.0);
                    this.results.put("LOST_A", Double.valueOf(LOST_A2));
                    DebugLog.logDouble("lost_A", LOST_A2);
                    PathList.add(this.results);
                    Message msg2 = new Message();
                    msg2.obj = Integer.valueOf(0);
                    this.handler.sendMessage(msg2);
                    return;
                }
            }
        } catch (Exception e) {
            // A failure is only logged: the results map is not added to PathList and run sends no
            // final message.
            DebugLog.logException("EntranceTestThread.run", e);
        } finally {
            // Runs after both returns and after any exception, so the channel is closed on every
            // exit.
            CloseUtils.closeIOQuietly(channel);
        }
    }
}
