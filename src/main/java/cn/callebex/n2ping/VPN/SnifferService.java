/*
 * Runs an Android service that probes entrance and exit paths for each rule group and reports
 * whether any were found. onStartCommand loads the rules from the start intent and the stored
 * rule_data preference into CallebexCore, starts one EntranceExitSniffer per distinct group_name
 * plus one for DNS, then polls CallebexCore.app_OptimalEntranceExit on a timer and broadcasts
 * DortevoVPNSTART or EntranceExiteError. A start with isReSniffer instead posts the current path
 * to the server through requestReSniff, and handleSniffResult then either re-probes every group
 * through startDnsSniffing and runSniffing or, when no current exit is flagged, schedules a report
 * that no switch was made. Shared state lives in CallebexCore's static lists and flags, guarded by
 * synchronizing on the list objects. Each start also checks the ISP data file by sha1, and
 * downloads and parses it when the sha1 has changed.
 */
package cn.callebex.n2ping.VPN;

import cn.callebex.n2ping.util.TextCodec;
import util.core.RecordParser;
import util.core.DebugLog;
import util.core.JsonDecoder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.WebAPI.ClientSslFactory;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.ExportReport;
import cn.callebex.n2ping.bean.ExportStatus;
import cn.callebex.n2ping.core.callebex.EntranceExitSniffer;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.util.AppInfoUtil;
import cn.callebex.n2ping.util.FileLogger;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SnifferService extends Service {

    /**
     * Rule list parsed from the array_rules extra on each normal start; each entry is read for
     * group_name, group_id, rates, traffic_level, id, exits, entrance and detect_ip.
     */
    JSONArray rules;
    /**
     * Set to this at the top of onStartCommand; the sniffers and the timer's broadcasts use it.
     */
    Context context;
    /**
     * Written by runSniffing with the number of distinct group names in the rules it parsed, not
     * the number of groups it actually probed.
     */
    public static int groupCount;
    public static String TAG = "SnifferService";

    /**
     * Snapshots the current best paths as the last paths, then probes on a new thread.
     * oldGroupName picks the groups to probe: empty probes every distinct group, otherwise only
     * the group with that exact name; the DNS sniffer runs either way. These sniffers get the
     * trigger, receive and record times and true for the first flag, unlike the shorter
     * constructor used in onStartCommand.
     */
    public static void runSniffing(final long triggerTime, final long recivetime, final String oldGroupName,final String array_entrance, final String dns_entrance,final String rules, final String exits, final String traffic_level,final long recordtime) {

        final List<OptimalEntranceExit> last_OptimalEntranceExit = new ArrayList<>();
        // Builds a fresh OptimalEntranceExit per entry and fills it with copyObjValue, holding the
        // lock that onStartCommand and its timer also take on this list.
        synchronized (CallebexCore.app_OptimalEntranceExit) {
            for (int i = 0; i < CallebexCore.app_OptimalEntranceExit.size(); i++) {
                OptimalEntranceExit bean = new OptimalEntranceExit();
                bean.copyObjValue(CallebexCore.app_OptimalEntranceExit.get(i));
                last_OptimalEntranceExit.add(bean);
            }
        }
        // Replaces the reference while holding the old list's monitor; handleSniffResult later
        // sends this list as old_path in its no-switch report.
        synchronized (CallebexCore.app_last_OptimalEntranceExit) {
            CallebexCore.app_last_OptimalEntranceExit = last_OptimalEntranceExit;
            FileLogger.getInstance().write("app_last_OptimalEntranceExit"+CallebexCore.app_last_OptimalEntranceExit.toString());
        }
        // Parsing and sniffer start-up run off the caller's thread, so the method returns before
        // any probe starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray m_array_rules;
                try {
                    // A JSONException from any parse below is caught at the end, which skips every
                    // sniffer not yet started, including DNS.
                    m_array_rules = JSON.parseArray(rules);
                    JSONArray m_array_dns_local_exits = JSON.parseArray(exits);
                    // traffic_level must be a decimal integer string; startDnsSniffing builds it
                    // by appending the int level to an empty string.
                    int m_dns_local_rule_traffic_level = Integer.parseInt(traffic_level);

                    // Only the first rule for each group_name is probed. Example: rules in groups
                    // A, A, B probe the first and third rule, and groupCount becomes 2.
                    Vector<String> vectorGroupName = new Vector<String>();
                    for (int i = 0; i < m_array_rules.size(); i++) {
                        JSONObject rule = m_array_rules.getJSONObject(i);
                        String group_name = rule.getString("group_name");
                        int group_id = rule.getInteger("group_id");
                        int group_up_rate = rule.getInteger("group_up_rate");
                        int group_down_rate = rule.getInteger("group_down_rate");
                        if (!vectorGroupName.contains(group_name)) {
                            vectorGroupName.add(group_name);
                            int m_rule_traffic_level = Integer.parseInt(rule.getString("traffic_level"));
                            int m_rule_id = rule.getIntValue("id");
                            JSONArray m_rule_exits = rule.getJSONArray("exits");
                            // array_entrance carries the shared entrance list (startDnsSniffing passes
                            // app_array_entrance here), used as the entrance when a rule has none
                            // of its own.
                            JSONArray entrancerule = JSON.parseArray(array_entrance);
                            JSONArray m_rule_entrance = rule.getJSONArray("entrance");
                            // Drops any exit whose nat text occurs within app_faked_exit_str, the
                            // JSON text of flagged exits stored by handleSniffResult; with
                            // ["a","b"] stored, an exit whose nat is b is left out.
                            final JSONArray m_array_valid_exits = new JSONArray();
                            for (int j = 0; j < m_rule_exits.size(); j++) {
                                JSONObject exit = m_rule_exits.getJSONObject(j);
                                String m_exit_nat = exit.getString("nat");
                                if (!CallebexCore.app_faked_exit_str.contains(m_exit_nat)) {
                                    m_array_valid_exits.add(exit);
                                }
                            }

                            //当前代理
                            if (oldGroupName.equals(group_name)) {


                                // Only the matching group is probed on this branch; groups whose
                                // name differs from a non-empty oldGroupName get no sniffer.
                                if (m_rule_entrance != null && m_rule_entrance.size() > 0) {
                                    new EntranceExitSniffer(triggerTime, recivetime, true, false, BaseInfo.app_ctx, m_rule_entrance, m_array_valid_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, group_up_rate, group_down_rate, recordtime).startProbing();
                                } else {
                                    new EntranceExitSniffer(triggerTime, recivetime, true, false, BaseInfo.app_ctx, entrancerule, m_array_valid_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, group_up_rate, group_down_rate, recordtime).startProbing();

                                }

                            } else if (oldGroupName.equals("")) {
                                // An empty oldGroupName, as startDnsSniffing passes, probes every
                                // distinct group with the same arguments.
                                if (m_rule_entrance != null && m_rule_entrance.size() > 0) {
                                    new EntranceExitSniffer(triggerTime, recivetime, true, false, BaseInfo.app_ctx, m_rule_entrance, m_array_valid_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, group_up_rate, group_down_rate, recordtime).startProbing();
                                } else {
                                    new EntranceExitSniffer(triggerTime, recivetime, true, false, BaseInfo.app_ctx, entrancerule, m_array_valid_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, group_up_rate, group_down_rate, recordtime).startProbing();
                                }
                            }

                        }

                    }

                    FileLogger.getInstance().write("vectorGroupName.size" + vectorGroupName.size() + "\n" + m_array_rules.toString() + "\n" + vectorGroupName.toString());

                    groupCount = vectorGroupName.size();

                    // Parsed again here for the DNS fallback, separately from the per-rule copies
                    // above.
                    final JSONArray m_array_entrance = JSON.parseArray(array_entrance);
                    final JSONArray dns_array_entrance = JSON.parseArray(dns_entrance);


                    // Same nat filter as for the rule exits, applied to the DNS exit list.
                    final JSONArray m_array_valid_exits = new JSONArray();
                    for (int j = 0; j < m_array_dns_local_exits.size(); j++) {
                        JSONObject exit = m_array_dns_local_exits.getJSONObject(j);
                        String m_exit_nat = exit.getString("nat");
                        if (!CallebexCore.app_faked_exit_str.contains(m_exit_nat)) {
                            m_array_valid_exits.add(exit);
                        }
                    }
                    // Falls back to the shared entrance list when there is no DNS entrance.
                    if (dns_array_entrance != null && dns_array_entrance.size() > 0) {

                        // The DNS sniffer is fixed to rule id 1, group name DNS, group id 0 and
                        // zero rates, and passes true as its second flag, unlike the rule
                        // sniffers.
                        new EntranceExitSniffer(triggerTime, recivetime, true, true, BaseInfo.app_ctx, dns_array_entrance, m_array_valid_exits, 1, m_dns_local_rule_traffic_level, "DNS", 0, 0, 0, recordtime).startProbing();
                    } else {
                        new EntranceExitSniffer(triggerTime, recivetime, true, true, BaseInfo.app_ctx, m_array_entrance, m_array_valid_exits, 1, m_dns_local_rule_traffic_level, "DNS", 0, 0, 0, recordtime).startProbing();

                    }
                } catch (JSONException e) {

                    // Only the stack trace is printed; the snapshot taken before the thread
                    // started stays as the last path.
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Number of timer checks onStartCommand makes; on the last one it accepts any result at all.
     */
    private int maxAttempts = 6; // 最大尝试次数
    /**
     * Reset to 0 on every onStartCommand and advanced by the timer task under the
     * app_OptimalEntranceExit lock.
     */
    private int attemptCount = 0; // 尝试计数器


    /**
     * Posts the current best path with uid and Android id, recording triggerTime just before the
     * request and recivetime when the reply arrives. A reply with code 0 and a non-empty data list
     * becomes a Gson object of eventId plus the data strings and goes to handleSniffResult; an
     * error, a non-zero code or an empty list does nothing further.
     */
    private void requestReSniff() {
        ExportStatus exportStatus = new ExportStatus();
        exportStatus.setUid(BaseInfo.uid);
        exportStatus.setMac(AppInfoUtil.getAndroidId());
        exportStatus.setPath(CallebexCore.app_OptimalEntranceExit);
        final long triggerTime = System.currentTimeMillis();
        WebAPI.postExportStatus(exportStatus, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(final String result) {
                super.onSuccess(result);
                final long recivetime = System.currentTimeMillis();

                org.json.JSONObject jsonObject = JsonDecoder.decodeJson(result);
                try {
                    if (jsonObject.getInt("code") == 0) {
                        org.json.JSONObject dataJson = jsonObject.getJSONObject("data");

                        // Converted from org.json to Gson because handleSniffResult takes a Gson
                        // JsonObject; each data entry is read with getString, so every entry
                        // becomes a string.
                        JsonObject gsObj = new JsonObject();
                        gsObj.addProperty("eventId", dataJson.getInt("eventId"));
                        JsonArray ja = new JsonArray();

                        org.json.JSONArray dataJsonArray = dataJson.getJSONArray("data");
                        if (dataJsonArray.length() != 0) {
                            for (int i = 0; i < dataJsonArray.length(); i++) {
                                ja.add(dataJsonArray.getString(i));

                            }
                            gsObj.add("data", ja);


                            FileLogger.getInstance().write("SpeedFragment358：需要切路" + result);
                            handleSniffResult(triggerTime, recivetime, gsObj);
                        }

                    }
                } catch (org.json.JSONException exception) {
                    exception.printStackTrace();
                }

            }


        });


    }

    /**
     * Snapshots the DNS best paths into app_last_dns_OptimalEntranceExit, then calls runSniffing
     * with an empty oldGroupName, which re-probes every rule group as well as DNS from the data
     * CallebexCore kept from the last rule_data load.
     */
    public static void startDnsSniffing(long triggerTime, long recivetime) {
        List<OptimalEntranceExit> last_dns_OptimalEntranceExit = new ArrayList<>();
        synchronized (CallebexCore.app_dns_OptimalEntranceExit) {
            for (int i = 0; i < CallebexCore.app_dns_OptimalEntranceExit.size(); i++) {
                OptimalEntranceExit bean = new OptimalEntranceExit();
                bean.copyObjValue(CallebexCore.app_dns_OptimalEntranceExit.get(i));
                last_dns_OptimalEntranceExit.add(bean);
            }
        }
        synchronized (CallebexCore.app_last_dns_OptimalEntranceExit) {
            CallebexCore.app_last_dns_OptimalEntranceExit = last_dns_OptimalEntranceExit;
        }
        // Arguments are positional: the general entrance list fills the array_entrance parameter and
        // the DNS entrance list fills dns_entrance.
        String entranceJson = CallebexCore.app_array_entrance.toString();
        String dnsEntranceJson = CallebexCore.app_dns_array_entrance.toString();
        // recordtime is taken now, after the snapshot, while triggerTime and recivetime come from
        // the caller.
        SnifferService.runSniffing(triggerTime, recivetime, "", entranceJson, dnsEntranceJson, CallebexCore.app_rules, CallebexCore.app_dns_rule_exits.toString(), "" + CallebexCore.app_dns_rule_traffic_level, System.currentTimeMillis());
    }

    /**
     * Path of the cached ISP file; fetchIspInfo and downloadIspFile set it and loadIspFile reads
     * it, so loadIspFile must not run before one of them.
     */
    String filePath;

    /**
     * Feeds each line of the ISP file to RecordParser.parseLine in order. A missing file is
     * ignored; any exception from reading or parsing ends the loop with earlier lines already
     * parsed and is logged under txt, and try-with-resources closes both readers either way.
     */
    void loadIspFile() {
        File f = new File(filePath);
        if (f.exists()) {
            try (InputStreamReader read = new InputStreamReader(new FileInputStream(f), "UTF-8");
                 BufferedReader bufferedReader = new BufferedReader(read)) {
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    RecordParser.parseLine(lineTxt);
                }
            } catch (
                    Exception e) {
                DebugLog.logException("txt", e);
            }
        }
    }

    /**
     * Asks the server for the current ISP file URL and sha1, posting an encoded empty JSON object.
     * If the sha1 matches the one stored in the isp_data preferences and the file is cached, it is
     * parsed from disk; otherwise it is downloaded and the new sha1 and URL are stored.
     */
    void fetchIspInfo() {
        org.json.JSONObject object = new org.json.JSONObject();
        String postData = object.toString();
        String base64_data = new String(TextCodec.encode(postData));
        WebAPI.requestIspData(base64_data, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                getString(R.string.no_internet_message);

            }

            @Override
            public void onSuccess(final String result) {


                org.json.JSONObject jsonObject = JsonDecoder.decodeJson(result);
                try {
                    org.json.JSONObject dataJson = jsonObject.getJSONObject("data");
                    String file = dataJson.getString("file");
                    String sha1 = dataJson.getString("sha1");
                    SharedPreferences ispPrefs = getSharedPreferences("isp_data", MODE_PRIVATE);
                    String storedSha1 = ispPrefs.getString("sp_shar1", "");
                    try {
                        // getExternalCacheDir can return null when storage is unavailable; the
                        // resulting exception lands in the inner catch and is logged under error.
                        filePath = getApplicationContext().getExternalCacheDir().toString() + "/update/isp.txt";
                        File isp = new File(filePath);
                        // Example: the stored sha1 equals the reply's sha1 but isp.txt is gone, so
                        // the file is downloaded again.
                        if (storedSha1.equals(sha1) && isp.exists()) {
                            loadIspFile();
                        } else {
                            // The old file goes first, so a failed download leaves none to pass
                            // the check above with the new sha1.
                            isp.delete();
                            downloadIspFile(file);
                            // The preferences are written as soon as the download is queued,
                            // before it finishes, and apply() saves them asynchronously.
                            SharedPreferences.Editor editor = getSharedPreferences("isp_data", MODE_PRIVATE).edit();
                            editor.putString("sp_shar1", sha1);
                            editor.putString("url_file", file);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        DebugLog.logException("error", e);
                    }
                } catch (Exception e) {
                    DebugLog.logException("AREAIPrequest", e);
                }
            }
        });
    }

    /**
     * Downloads url to the update folder of the external cache as isp.txt with xUtils, using
     * ClientSslFactory's socket factory, and parses the file on success. It broadcasts
     * DortevoDismissDownload on success and DortevoShowDownload on error.
     */
    public void downloadIspFile(String url) {
        String dirPath = getExternalCacheDir().toString() + "/update/";
        // Overwrites filePath so the later loadIspFile reads this download target.
        filePath = dirPath + "isp.txt";
        File dir = new File(dirPath);
        // mkdirs creates the update folder and any missing parents.
        if (!dir.exists() && !dir.isDirectory()) {
            dir.mkdirs();
        }
        RequestParams params = new RequestParams(url);
        params.setAutoRename(true);
        params.setSaveFilePath(filePath);
        params.setSslSocketFactory(ClientSslFactory.createSslSocketFactory());

        x.http().get(params, new Callback.ProgressCallback<File>() {

            @Override
            public void onSuccess(File result) {
                // Parses the file through loadIspFile before sending the broadcast on the
                // application context.
                loadIspFile();

                Intent intent = new Intent("DortevoDismissDownload");
                getApplicationContext().sendBroadcast(intent);


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // No retry happens here; only the broadcast goes out.
                Intent intent = new Intent("DortevoShowDownload");
                getApplicationContext().sendBroadcast(intent);
            }

            // Cancellation, waiting, start and progress callbacks are empty, so nothing is
            // broadcast for them.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });

    }

    /**
     * Takes an object holding eventId and a data array of flagged exit nat strings. It stores the
     * flagged list, checks whether any exit in the current best paths is flagged, and either
     * starts a full re-probe or, when none is, reports after a random delay that no switch was
     * needed. A switch already in progress ends the method right after the flagged list is stored.
     */
    public void handleSniffResult(final long triggerTime, final long recivetime, JsonObject jsonObject) {
        final JsonElement eventId = jsonObject.get("eventId");

        final JsonElement data = jsonObject.get("data");
        // Example: a data value of [] or a missing eventId ends the method with nothing changed.
        if (eventId != null && data != null && !data.toString().equals("[]")) {
            final JsonArray jsonElements = data.getAsJsonArray();
            // Stored before the in-progress check below, so even an ignored event updates the
            // exits that runSniffing filters out.
            CallebexCore.app_faked_exit_str = jsonElements.toString();
            boolean sniffRes = false;
            // The break leaves only the inner loop; the outer loop keeps scanning, which cannot
            // turn a true result back to false.
            for (int i = 0; i < CallebexCore.app_OptimalEntranceExit.size(); i++) {
                String nat = CallebexCore.app_OptimalEntranceExit.get(i).getExitNat();
                for (int y = 0; y < jsonElements.size(); y++) {
                    JsonElement item = jsonElements.get(y);
                    if (item.getAsString().equals(nat)) {
                        sniffRes = true;
                        break;
                    }
                }
            }


            //校验当前是否正在进行切路
            if (CallebexCore.appIsDuringResniffer) {
                FileLogger.getInstance().write("MainActivity276：正在切换路径");
                return;
            }
            // Persists eventId in preferences and CallebexCore and sets appIsDuringResniffer
            // before re-probing, so later calls return early at the check above.
            if (sniffRes) {
                N2pingApplication.prefsEditor.putString("eventId", eventId.getAsString());
                N2pingApplication.prefsEditor.apply();
                CallebexCore.app_eventId = eventId.getAsString();
                CallebexCore.appIsDuringResniffer = true;


                startDnsSniffing(triggerTime, recivetime);
                FileLogger.getInstance().write("MainActivity285：开始切路");
            }


            if (!sniffRes) {
                FileLogger.getInstance().write("MainActivity289：不需要切路");

                // The no-argument Handler posts to the looper of the calling thread, which must
                // have one.
                Handler handler = new Handler();
                // The delay is nextInt(280) plus 20 seconds in milliseconds: 20000 ms when nextInt
                // gives 0, up to 299000 ms when it gives 279.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ExportReport exportReport = new ExportReport();
                        exportReport.setMac(AppInfoUtil.getAndroidId());
                        exportReport.setUid(Integer.valueOf(BaseInfo.uid));
                        exportReport.setFlow_id(CallebexCore.app_flow_id);
                        exportReport.setTrigger_time(triggerTime);
                        exportReport.setReceive_time(recivetime);
                        // Switch time is 0 and the new path is empty because no switch happened;
                        // old_path is the snapshot from the last runSniffing.
                        exportReport.setSwitch_time(0L);
                        exportReport.setQuery_id(eventId.getAsString());
                        exportReport.setOld_path(CallebexCore.app_last_OptimalEntranceExit);
                        exportReport.setNew_path(new ArrayList<>());
                        WebAPI.submitExportReport(exportReport, new CallebexWebAPI.CallebexCallback() {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                FileLogger.getInstance().write("MainActivity289：不需要切路上报失败" + ex.toString());
                            }

                            @Override
                            public void onSuccess(final String result) {

                                super.onSuccess(result);
                                FileLogger.getInstance().write("MainActivity289：不需要切路上报成功" + result);
                            }
                        });

                    }
                }, (new Random().nextInt(280) + 20) * 1000);


            }

        }


    }

    /**
     * Each start fetches ISP info and resets the attempt counter before it looks at the intent, so
     * a null intent still triggers the ISP check. An isReSniffer start only runs requestReSniff;
     * any other start clears the best-path lists, loads rules, starts the sniffers and schedules
     * the result timer. Every path returns the superclass's value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.context = this;

        fetchIspInfo();

        attemptCount = 0;
        try {
            if (intent == null)
                return super.onStartCommand(intent, flags, startId);


            final boolean isReSniffer = intent.getBooleanExtra("isReSniffer", false);

            if (isReSniffer) {
                requestReSniff();
                return super.onStartCommand(intent, flags, startId);
            }


            // Both lists are cleared under app_OptimalEntranceExit's lock, the same one the timer
            // holds while counting, so results from a prior run are not counted.
            synchronized (CallebexCore.app_OptimalEntranceExit) {
                CallebexCore.app_OptimalEntranceExit.clear();
                CallebexCore.app_dns_OptimalEntranceExit.clear();
            }


            // Whatever these extras hold, including null when they are absent, replaces the
            // previous CallebexCore values.
            CallebexCore.bigTrafficChangeBean = intent.getParcelableExtra("big_traffic_change");
            CallebexCore.bigTrafficChange80443Bean = intent.getParcelableExtra("big_traffic_change_80443");

            String entranceJson = intent.getStringExtra("array_entrance");
            String dnsEntranceJson = intent.getStringExtra("dns_array_entrance");
            this.rules = JSON.parseArray(intent.getStringExtra("array_rules"));
            JSONArray m_array_dns_local_exits = JSON.parseArray(intent.getStringExtra("array_dns_exits"));
            String dns_local_traffic_level = intent.getStringExtra("dns_traffic_level");
            // Defaults to level 0 when dns_traffic_level is absent; a non-numeric value throws
            // NumberFormatException out of this method.
            int m_dns_local_rule_traffic_level = 0;
            if (dns_local_traffic_level != null) {
                m_dns_local_rule_traffic_level = Integer.parseInt(dns_local_traffic_level);
            }
            // uid is taken from the intent on every normal start; requestReSniff later sends this
            // value.
            BaseInfo.uid = intent.getStringExtra("BaseInfo.uid");


            try {
                // A missing or bad rule_data is logged and skipped, leaving the CallebexCore fields
                // as they were.
                String data = (String) PreferenceUtils.get(N2pingApplication.getAppContext(), "rule_data", "");
                org.json.JSONObject ruleData = new org.json.JSONObject(data);
                // These fields are what startDnsSniffing reads for a re-probe; the sniffers
                // started below use the intent extras instead.
                CallebexCore.app_array_entrance = ruleData.getJSONArray("entrance");
                CallebexCore.app_dns_array_entrance = ruleData.getJSONArray("dns_rule_entrance");
                CallebexCore.app_rules = ruleData.getString("rules");
                CallebexCore.app_dns_rule_exits = ruleData.getJSONArray("dns_rule_exits");
                CallebexCore.app_dns_rule_traffic_level = ruleData.getInt("dns_rule_traffic_level");
                CallebexCore.app_flow_id = ruleData.getLong("flow_id");


                // getJSONObject throws when http_entrance is missing, which skips only the proxy
                // settings, since the CallebexCore fields above are already set.
                org.json.JSONObject http_entrance_filter = ruleData.getJSONObject("http_entrance");
                N2pingApplication.httpProxyIp = http_entrance_filter.getString("ip");

                // optInt yields 0 when port is absent or cannot be read as a number.
                N2pingApplication.httpProxyPort = http_entrance_filter.optInt("port");


                // httpProxySet is 1 only when the ip string is non-empty, else 0.
                N2pingApplication.httpProxySet = com.blankj.utilcode.util.StringUtils.isEmpty(N2pingApplication.httpProxyIp) ? 0 : 1;


            } catch (
                    Exception e) {
                e.printStackTrace();
            }


            // Same first-rule-per-group_name rule as runSniffing; its final size is the number of
            // results the timer waits for.
            Vector<String> vectorGroupName = new Vector<String>();
            for (int i = 0; i < this.rules.size(); i++) {
                JSONObject rule = this.rules.getJSONObject(i);
                final String group_name = rule.getString("group_name");
                final int group_id = rule.getInteger("group_id");
                final int m_rule_traffic_down_level = rule.getInteger("group_down_rate");
                final int m_rule_traffic_up_level = rule.getInteger("group_up_rate");

                if (false == vectorGroupName.contains(group_name)) {
                    vectorGroupName.add(group_name);
                    int m_rule_traffic_level = Integer.parseInt(rule.getString("traffic_level"));
                    int m_rule_id = rule.getIntValue("id");
                    JSONArray m_rule_exits = rule.getJSONArray("exits");
                    // The shared entrance list is re-parsed for each group, so each sniffer gets a
                    // separate array object.
                    final JSONArray entrancerule = JSON.parseArray(entranceJson);
                    JSONArray m_rule_entrance = rule.getJSONArray("entrance");
                    // detect_ip is passed only on this path; the constructor used by runSniffing
                    // takes no such argument.
                    final String detect_ip = rule.getString("detect_ip");

                    if (m_rule_entrance != null && m_rule_entrance.size() > 0) {
                        // These sniffers get every exit of the rule, without the faked-exit filter
                        // that runSniffing applies.
                        new EntranceExitSniffer(false, context, m_rule_entrance, m_rule_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, m_rule_traffic_up_level, m_rule_traffic_down_level, detect_ip).startProbing();
                    } else {
                        new EntranceExitSniffer(false, context, entrancerule, m_rule_exits, m_rule_id, m_rule_traffic_level, group_name, group_id, m_rule_traffic_up_level, m_rule_traffic_down_level, detect_ip).startProbing();
                    }
                }
            }

            JSONArray m_array_entrance = JSON.parseArray(entranceJson);
            JSONArray dns_array_entrance = JSON.parseArray(dnsEntranceJson);


            if (dns_array_entrance != null && dns_array_entrance.size() > 0) {
                // The DNS sniffer gets the DNS exits from the intent and an empty detect_ip.
                new EntranceExitSniffer(true, context, dns_array_entrance, m_array_dns_local_exits, 1, m_dns_local_rule_traffic_level, "DNS", 0, 0, 0, "").startProbing();
            } else {
                new EntranceExitSniffer(true, context, m_array_entrance, m_array_dns_local_exits, 1, m_dns_local_rule_traffic_level, "DNS", 0, 0, 0, "").startProbing();
            }




            Log.d(TAG, "vectorGroupName.size:" + vectorGroupName.size());
            final Timer timer;
            timer = new Timer();
            // In a single run the first check comes after 1.5 s and then one every second, so the
            // sixth check falls at about 6.5 s, and every branch of that check cancels the timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (CallebexCore.app_OptimalEntranceExit) {

                        attemptCount++;
                        if (attemptCount > maxAttempts) {
                            timer.cancel();
                        } else {
                            int resultsize = CallebexCore.app_OptimalEntranceExit.size();
                            Log.d(TAG, "resultsize:" + resultsize);
                            // Example: with three distinct groups, three or more results at any
                            // check send DortevoVPNSTART at once. With two results at the sixth
                            // check it still starts; with none it broadcasts EntranceExiteError
                            // and clears the list.
                            if( resultsize>=vectorGroupName.size()){
                                Intent intent = new Intent("DortevoVPNSTART");
                                context.sendBroadcast(intent);
                                timer.cancel();
                                Log.d(TAG,"resultsize >= m_array_rules.size()");
                            } else if (resultsize >= 1 && attemptCount == maxAttempts) {
                                Intent intent = new Intent("DortevoVPNSTART");
                                context.sendBroadcast(intent);
                                Log.d(TAG,"resultsize >= 1");
                                timer.cancel();
                            } else if( attemptCount == maxAttempts ) {
                                Intent intent = new Intent("EntranceExiteError");
                                context.sendBroadcast(intent);
                                CallebexCore.app_OptimalEntranceExit.clear();
                                Log.d(TAG,"resultsize==0");
                                timer.cancel();
                            }
                        }

                    }
                }
            }, 1500, 1000);

        } catch (JSONException e) {
            // This is fastjson's JSONException from the parseArray and rule lookups; org.json
            // errors from rule_data are caught in the inner block.
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null, so the service offers no binding interface and clients drive it only through
     * start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
