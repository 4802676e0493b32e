/*
 * Samples the process's memory and CPU use and counts app usage time; each run() call does one
 * round of both. a(mode, strategy) sets the period, the switches and use_period. c() then builds
 * the UseInfoReporter and hands this Runnable to the core with info_period in milliseconds. Each
 * memory or CPU sample is prefixed with currentActivity (kept by ActivityTracker), the F or B
 * status and forepid, then stored under app_mem_info or app_cpu_info joined by ';' and sent as
 * rqd_res_occ after enough calls. The same call adds info_period seconds to the stored RunInfoBean
 * and passes the reporter on once used time reaches use_period.
 */
package com.tencent.beacon.runinfo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.tencent.beacon.core.b.e;
import com.tencent.beacon.core.d.h;
import com.tencent.beacon.core.event.n;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModuleImpl extends com.tencent.beacon.core.c implements Runnable {
    /**
     * Written by the ActivityTracker callbacks and read by run(); it starts as an empty string and
     * goes back to empty when the named activity stops.
     */
    protected static String currentActivity = "";
    private static ModuleImpl instance;
    /**
     * Seconds between run() calls, and also the seconds each call adds to used time; 60 by
     * default, replaced from runInfoPeriod in mode 1.
     */
    private int info_period = 60;
    /**
     * Seconds of used time after which the usage report is passed on; it also sets how many calls
     * store samples before an upload, since 600 / 60 gives 10.
     */
    private int use_period = 10 * 60;
    /**
     * Only useTime_onOff is on by default, so without a strategy the module counts usage but takes
     * no samples.
     */
    private boolean useTime_onOff = true;
    private boolean mem_onOff = false;
    private boolean cpu_onOff = false;
    private boolean ele_onOff = false;
    /**
     * Built in c() and passed on from run() once used time reaches use_period; it stays null
     * unless c() found the module switched on with positive periods.
     */
    private Runnable useInfoReporter;

    /**
     * Counts run() calls since the last successful sample upload. It is zero after construction,
     * which lets samples stored by an earlier process be sent on the first call.
     */
    private int listSize = 0;

    private ModuleImpl(Context context) {
        super(context);

        // registerActivityLifecycleCallbacks exists from API 14, compared against the parsed SDK
        // string; a_2 must be an Application here, or the cast throws.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActivityTracker tracker = new ActivityTracker();
            ((Application) this.a_2).registerActivityLifecycleCallbacks(tracker);
        }
    }

    /**
     * Lazily creates the single instance under the class lock; later calls return it and ignore
     * their context.
     */
    public static synchronized ModuleImpl getInstance(Context context) {
        if (instance == null) {
            instance = new ModuleImpl(context);
        }
        return instance;
    }

    @Override
    public final void a(int mode, Map<String, String> strategy) {
        super.a(mode, strategy);
        // Other modes leave the periods and switches as they were; the strategy map is read only
        // in this branch.
        if (mode == 1) {
            info_period = h.a(strategy.get("runInfoPeriod"), info_period, 30, 300);
            use_period = h.a(strategy.get("useTimeUpPeriod"), use_period, 5 * 60, 30 * 60);

            useTime_onOff = h.a(strategy.get("useTimeOnOff"), useTime_onOff);
            mem_onOff = h.a(strategy.get("memOnOff"), mem_onOff);
            cpu_onOff = h.a(strategy.get("cpuOnOff"), cpu_onOff);
            ele_onOff = h.a(strategy.get("eleOnOff"), ele_onOff);
        }
    }

    @Override
    public final void c() {
        super.c();
        if (this.a_2 != null) {
            // Any one switch enables the module; with the defaults only useTime_onOff is on, which
            // is enough.
            boolean runinfo_onOff = useTime_onOff || mem_onOff || cpu_onOff || ele_onOff;

            com.tencent.beacon.core.d.b.a("[module] runInfo module > %S", new Object[]{runinfo_onOff});
            if (runinfo_onOff) {
                // Both periods must be positive before the reporter is built and this Runnable is
                // handed over; the seconds become milliseconds, 60 giving 60000, passed twice.
                if (info_period > 0 && use_period > 0) {
                    useInfoReporter = new UseInfoReporter(this.a_2);
                    com.tencent.beacon.core.a.b.a().a(104, this, info_period * 1000, info_period * 1000);
                }
            }
        }
    }

    @Override
    public void run() {
        // The same flag picks the F or B status of the samples and, further down, whether seen
        // time grows.
        boolean isFront = com.tencent.beacon.core.b.a.g(this.a_2);
        String status;
        if (isFront) {
            status = "F";
        } else {
            status = "B";
        }

        if (info_period > 0) {

            if (mem_onOff ||
                    cpu_onOff ||
                    ele_onOff
                    ) {
                // Any failure while looking up this value leaves 0, which still ends each sample.
                long forepid = 0;
                try {
                    forepid = h.a(com.tencent.beacon.core.b.b.a(a_2).j()) / 1000;
                } catch (Exception e) {
                    forepid = 0;
                }

                // Both stay null when their switch is off; null, not an empty string, is what
                // keeps a kind out of the upload and the storage below.
                String cpuData = null;
                String memData = null;
                if (mem_onOff) {
                    memData = getMemoryInfo();
                    // getMemoryInfo returns an empty string on failure, and that result is left
                    // without the prefix.
                    if (memData != null && !memData.equals("")) {
                        // A memory sample reads activity, status, the eight memory figures, then
                        // forepid, for example Main,F,5120,2048,1024,2048,8000,3000,2000,3000,0.
                        memData = currentActivity + "," + status + ","
                                + memData + "," + forepid;

                    }
                }

                if (cpu_onOff) {
                    cpuData = getCpuInfo();
                    // getCpuInfo returns "0" on failure, so its result always gets the prefix.
                    if (cpuData != null && !cpuData.equals("")) {
                        cpuData = currentActivity + "," + status + ","
                                + cpuData + "," + forepid;

                    }
                }


                try {
                    com.tencent.beacon.core.a.c sp = com.tencent.beacon.core.a.c.a(a_2);
                    // Each key holds earlier samples joined by ';', or an empty string when
                    // nothing is pending.
                    String oldMemdata = sp.a("app_mem_info", "");
                    String oldCpudata = sp.a("app_cpu_info", "");
                    // Upload the collected samples once enough periods have accumulated
                    if ((listSize == 0 && !"".equals(oldMemdata)) || listSize >= (use_period / info_period)) {
                        // The threshold uses integer division: with 600 / 60 = 10, ten calls store
                        // samples and the eleventh sends those ten plus its own. Leftover data is
                        // checked only for memory.
                        HashMap<String, String> params = new HashMap<String, String>();
                        e.a(a_2);
                        params.put("A33", e.i(a_2));
                        // On the first tick with leftover data this yields a leading stored block.
                        if (memData != null) {
                            params.put("A78", oldMemdata + ";" + memData);
                        }

                        if (cpuData != null) {
                            params.put("A77", oldCpudata + ";" + cpuData);
                        }
                        // The parameters go out as event rqd_res_occ; only its boolean result
                        // decides between clearing the store and keeping the samples.
                        boolean success = n.a("rqd_res_occ", true, 0, 0, params, true);
                        if (success) {
                            sp.a().a("app_mem_info", (Object) "").b();
                            if (cpuData != null) {
                                sp.a().a("app_cpu_info", (Object) "").b();
                            }
                            // Resetting listSize starts the next window of use_period /
                            // info_period calls.
                            listSize = 0;
                        } else {
                            // A failed send keeps the old and new samples in storage. listSize
                            // only grows, so the condition stays true and every later call retries
                            // with the longer string.
                            if (memData != null) {
                                sp.a().a("app_mem_info", (Object) (oldMemdata + ";" + memData)).b();
                            }
                            if (cpuData != null) {
                                sp.a().a("app_cpu_info", (Object) (oldCpudata + ";" + cpuData)).b();
                            }
                            listSize++;
                        }
                    } else {
                        // Below the threshold the new sample starts or extends the stored string,
                        // so no leading ';' is written.
                        if (memData != null) {
                            if ("".equals(oldMemdata)) {
                                sp.a().a("app_mem_info", (Object) memData).b();
                            } else {
                                sp.a().a("app_mem_info", (Object) (oldMemdata + ";" + memData)).b();
                            }
                        }
                        if (cpuData != null) {
                            if ("".equals(oldCpudata)) {
                                sp.a().a("app_cpu_info", (Object) cpuData).b();
                            } else {
                                sp.a().a("app_cpu_info", (Object) (oldCpudata + ";" + cpuData)).b();
                            }
                        }
                        listSize++;
                    }
                } catch (Exception e) {
                    com.tencent.beacon.core.d.b.c("[runInfo] get info from sp failed! ", new Object[0]);
                }
            }

        }

        // Usage counting runs whether or not sampling ran in this call.
        if (info_period > 0 && useTime_onOff) {
            long nowTime = new Date().getTime();
            RunInfoBean bean = RunInfoLoader.getRunInfo(a_2);
            // A missing or unreadable stored record starts a new bean whose start and update times
            // are now and whose counters are zero.
            if (bean == null) {
                bean = new RunInfoBean();
                bean.setStartTime(nowTime);
                bean.setUpdateTime(nowTime);
                bean.setSeenTime(0);
                bean.setUsedTime(0);
            }
            // Adds seconds, so a period that is not a whole number of minutes counts in full; the
            // report turns them into minutes.
            bean.setUsedTime(bean.getUsedTime() + info_period);
            // Seen time grows only on calls where the foreground flag was true.
            if (isFront) {
                bean.setSeenTime(bean.getSeenTime() + info_period);
            }
            bean.setUpdateTime(nowTime);

            if (a_2 != null && bean != null) {

                List<com.tencent.beacon.core.a.a.a> es = new ArrayList<com.tencent.beacon.core.a.a.a>();
                // Stores the whole bean, serialized, as a type-8 record stamped with its update
                // time; RunInfoLoader reads the first type-8 record back on the next call.
                com.tencent.beacon.core.a.a.a event = new com.tencent.beacon.core.a.a.a(8, 0, bean.getUpdateTime(), h.a(bean));
                // Carries over the id that RunInfoLoader set from the stored record.
                event.a = bean.getCid();
                es.add(event);
                com.tencent.beacon.core.a.a.b.b(a_2, es);
            }

            com.tencent.beacon.core.d.b.d("[runInfo] used:%d  seen:%d  next:%d",
                    new Object[]{bean.getUsedTime(), bean.getSeenTime(), info_period});

            // Once used time reaches use_period (600 seconds, or 10 calls of 60, by default), the
            // reporter is passed on at each call until its send succeeds and deletes the type-8
            // records; the next call then finds no bean and counts from zero.
            if (bean.getUsedTime() >= use_period) {
                com.tencent.beacon.core.a.b.a().a(useInfoReporter);
            }
        }
    }

    /**
     * Returns the eight Debug.MemoryInfo figures of this process in kilobytes: private dirty, then
     * PSS, each as total, Dalvik, native and other. A missing context or any failure gives an
     * empty string.
     */
    private String getMemoryInfo() {
        String res = "";
        if (this.a_2 == null) {
            com.tencent.beacon.core.d.b.c("[runInfo] context is null!", new Object[0]);
            return res;
        }
        try {
            ActivityManager manager = (ActivityManager) this.a_2.getSystemService(Context.ACTIVITY_SERVICE);
            // Caches the own pid in a shared static field; getCpuInfo fills and reads the same
            // field to build its /proc path.
            if (com.tencent.beacon.core.b.a.a == 0) {
                com.tencent.beacon.core.b.a.a = android.os.Process.myPid();
            }
            int[] colItem = new int[]{com.tencent.beacon.core.b.a.a};
            Debug.MemoryInfo[] localMemoryInfo = manager.getProcessMemoryInfo(colItem);
            // Exactly one entry is expected for the one pid asked for; anything else keeps the
            // empty result.
            if (localMemoryInfo != null && localMemoryInfo.length == 1) {
                StringBuffer str = new StringBuffer();
                str.append(localMemoryInfo[0].getTotalPrivateDirty()).append(",")
                        .append(localMemoryInfo[0].dalvikPrivateDirty).append(",")
                        .append(localMemoryInfo[0].nativePrivateDirty).append(",")
                        .append(localMemoryInfo[0].otherPrivateDirty).append(",")
                        .append(localMemoryInfo[0].getTotalPss()).append(",")
                        .append(localMemoryInfo[0].dalvikPss).append(",")
                        .append(localMemoryInfo[0].nativePss).append(",")
                        .append(localMemoryInfo[0].otherPss);
                res = str.toString();
            }
        } catch (Throwable e) {
            com.tencent.beacon.core.d.b.c("[runInfo] getFreeMem error!", new Object[0]);
            com.tencent.beacon.core.d.b.a(e);
            res = "";
        }
        return res;
    }

    // Samples system and process CPU ticks 500 ms apart and returns the process share
    private static String getCpuInfo() {
        // "0" is returned when the system delta is not positive or any read or parse throws.
        String result = "0";

        try {

            if (com.tencent.beacon.core.b.a.a == 0) {
                com.tencent.beacon.core.b.a.a = android.os.Process.myPid();
            }
            String pid = com.tencent.beacon.core.b.a.a + "";

            long cpuTime, appTime;

            String[] cpuInfos;

            String line;

            String statFile = "/proc/stat";

            String processFile = "/proc/" + pid + "/stat";

            cpuTime = 0;

            // The first /proc/stat line has "cpu" and two spaces before the counters, so splitting
            // on one space leaves an empty token at index 1, and indices 2 to 10 hold nine
            // counters, user through guest time.
            line = readProcFile(statFile);
            cpuInfos = line == null ? null : line.split(" ");

            if (cpuInfos != null && cpuInfos.length >= 11) {

                cpuTime = Long.valueOf(cpuInfos[2]) + Long.valueOf(cpuInfos[3]) + Long.valueOf(cpuInfos[4])
                        + Long.valueOf(cpuInfos[5]) + Long.valueOf(cpuInfos[6]) + Long.valueOf(cpuInfos[7])
                        + Long.valueOf(cpuInfos[8]) + Long.valueOf(cpuInfos[9])
                        + Long.valueOf(cpuInfos[10]);

            }

            appTime = 0;

            line = readProcFile(processFile);
            cpuInfos = line == null ? null : line.split(" ");

            // utime, stime, cutime and cstime of the process
            if (cpuInfos != null && cpuInfos.length >= 18) {

                // Fields 14 to 17 of the process stat line, counted from one, sit at indices 13 to
                // 16.
                appTime = Long.valueOf(cpuInfos[13]) + Long.valueOf(cpuInfos[14])
                        + Long.valueOf(cpuInfos[15])
                        + Long.valueOf(cpuInfos[16]);

            }

            // The half-second pause blocks the thread running run(); the reads before and after it
            // frame the interval that the ratio covers.
            Thread.sleep(500);

            long new_cpuTime = 0;
            long new_appTime = 0;

            line = readProcFile(statFile);
            cpuInfos = line == null ? null : line.split(" ");
            if (cpuInfos != null && cpuInfos.length >= 10) {
                new_cpuTime = Long.valueOf(cpuInfos[2]) + Long.valueOf(cpuInfos[3]) + Long.valueOf(cpuInfos[4])
                        + Long.valueOf(cpuInfos[5]) + Long.valueOf(cpuInfos[6]) + Long.valueOf(cpuInfos[7])
                        + Long.valueOf(cpuInfos[8]) + Long.valueOf(cpuInfos[9])
                        + Long.valueOf(cpuInfos[10]);
            }

            line = readProcFile(processFile);
            cpuInfos = line == null ? null : line.split(" ");
            if (cpuInfos != null && cpuInfos.length >= 18) {
                new_appTime = Long.valueOf(cpuInfos[13]) + Long.valueOf(cpuInfos[14])
                        + Long.valueOf(cpuInfos[15])
                        + Long.valueOf(cpuInfos[16]);
            }
            // Process ticks over all-CPU ticks in the same interval: 20 process ticks against 400
            // system ticks gives 0.05. Locale.US keeps the decimal point a dot.
            float sysTime = new_cpuTime - cpuTime;
            if (sysTime > 0) {
                result = String.format(Locale.US, "%.2f", (new_appTime - appTime) / sysTime);
            }

        } catch (Exception e) {
        }

        return result;
    }


    /**
     * Returns only the first line of the file, or null when the file is empty or cannot be opened
     * or read.
     */
    private static String readProcFile(String path) {
        try {
            RandomAccessFile reader = new RandomAccessFile(path, "r");
            String line = reader.readLine();
            if (line != null) {
                reader.close();
                return line;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

}
