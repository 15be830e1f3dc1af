/*
 * Probes delay for every pairing of an entrance and an exit that arrive in the start intent, and
 * tells the rest of the app when all probes are done. onStartCommand unwraps both lists, builds
 * one task per pair made of the entrance and a JSON request, and starts a DelayTestThread for each
 * task with a shared Handler. The Handler counts incoming messages against the task count. When
 * the counts match, it clears the lists, sends the broadcast and stops the service.
 */
package cn.callebex.n2ping.VPN;

import app.net.probe.DelayTestThread;

import util.core.DebugLog;
import util.core.MiscUtils;
import util.core.TickCounter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.Exit;
import cn.callebex.n2ping.BaseClass.PathList;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds one delay probe per entrance/exit pair and runs each on its own DelayTestThread. Once
 * every probe has reported back, it broadcasts "DortevoVPNSTART" and stops itself.
 */
public class TestService extends Service {
    /**
     * Parcels-wrapped Entrance and Exit items read from the start intent; they are unwrapped where
     * used and cleared once every probe has reported.
     */
    ArrayList entrances;
    ArrayList exits;
    ArrayList paths;
    /**
     * One map per entrance/exit pair, keyed "entrance" and "json"; its size is the number of
     * handler messages that marks the run as finished.
     */
    ArrayList tasks;
    TickCounter probeSession;
    int flowId;
    int flowLevel;
    Context serviceContext;
    /**
     * Working values for the exit being processed; they are overwritten on each inner-loop pass
     * and copied into that pair's JSON.
     */
    String natIp;
    int exitAddrInt;
    private ParcelFileDescriptor tunInterface = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logString("Destroy testService", "Destroy testService");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process died brings no intent and so no lists to probe.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        serviceContext = this;
        probeSession = new TickCounter();

        paths = new ArrayList();
        tasks = new ArrayList();

        // If either list is empty, no task is built and no thread starts; the check after the
        // handler then broadcasts and stops at once.
        entrances = intent.getParcelableArrayListExtra("ENTRANCE_LIST");
        exits = intent.getParcelableArrayListExtra("EXIT_LIST");
        flowId = intent.getIntExtra("FLOW_ID", 0);
        flowLevel = intent.getIntExtra("FLOW_LEVEL", 0);

        // One probe task per entrance/exit pair
        for (int i = 0; i < entrances.size(); i++) {
            Entrance entrance = Parcels.unwrap((Parcelable) entrances.get(i));
            for (int j = 0; j < exits.size(); j++) {
                Exit exit = Parcels.unwrap((Parcelable)exits.get(j));
                natIp = exit.getNat();
                exitAddrInt =MiscUtils.parseCombinedInt(exit.getAddr());
                // A failure while building the JSON drops only that pair and the loop goes on, so
                // the task count can be lower than entrances times exits.
                try {
                    JSONObject thisJson = new JSONObject();
                    thisJson.put("flow_id",flowId);
                    thisJson.put("flow_level",flowLevel);
                    thisJson.put("exit",exitAddrInt);
                    thisJson.put("nat_ip",natIp);
                    thisJson.put("target_ip","114.114.114.114");
                    thisJson.put("flag","B");
                    thisJson.put("exit_d",exit.getAddr());
                    Map thisTask = new HashMap();
                    thisTask.put("entrance", entrance);
                    thisTask.put("json", thisJson);

                    tasks.add(thisTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


        // Counts finished probes; once all have reported, clears state, broadcasts and stops
        Handler testHandler = new Handler() {
            int cnt = 0;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                cnt++;
                if (cnt == tasks.size()) {
                    // msg.obj must hold an Integer, or the cast throws.
                    DebugLog.logInt("testfinished", (Integer) msg.obj);
                    DebugLog.logInt("testfinished2", PathList.p_list.size());
                    DebugLog.logInt("list_path_size", exits.size());

                    tasks.clear();
                    entrances.clear();
                    exits.clear();
                    paths.clear();

                    Intent broadcastintent = new Intent("DortevoVPNSTART");
                    serviceContext.sendBroadcast(broadcastintent);
                    stopSelf();
                } else {
                    DebugLog.logInt("test not finished", (Integer) msg.obj);
                }

            }
        };

        if (tasks.isEmpty()) {
            serviceContext.sendBroadcast(new Intent("DortevoVPNSTART"));
            stopSelf();
        }

        for (int i = 0; i < tasks.size(); i++) {
            try {
                DebugLog.logInt("list_path_size", tasks.size());
                Map task = (Map) tasks.get(i);
                Entrance entrance = (Entrance) task.get("entrance");
                JSONObject json = (JSONObject) task.get("json");

                // All threads share the one handler, and each message they post counts as one
                // finished probe.
                DelayTestThread dt = new DelayTestThread(entrance,json, testHandler);
                dt.start();
            } catch (Exception e) {
                DebugLog.logString("list_path", e.toString());
            }

        }
        DebugLog.logInt("path_finished", PathList.p_list.size());

        // The default return value asks the system to restart the service if its process is
        // killed, which is the case the null-intent check at the top handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
