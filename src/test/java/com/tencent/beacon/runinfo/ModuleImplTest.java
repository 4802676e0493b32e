/*
 * Runs ModuleImpl under Robolectric against an in-process HTTP collector and checks activity
 * tracking, strategy parsing, scheduling, sample storage and sending, and used-time accounting.
 * Each test gets a fresh singleton, a new collector whose URL goes into event.upload.url, and a
 * connected WIFI network. Tests drive ticks by calling module.run() directly, then read results
 * from the preferences, the type-8 record and the events the collector received.
 */
package com.tencent.beacon.runinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModuleImplTest.HostMemoryShadow.class)
public class ModuleImplTest {

    /**
     * Answers getProcessMemoryInfo, which Robolectric leaves null, with this JVM's heap use.
     */
    @Implements(ActivityManager.class)
    public static class HostMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Reports used heap in kilobytes as both private-dirty and PSS; e.g. 64 MiB used gives
            // 65536.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Runtime runtime = Runtime.getRuntime();
            info.dalvikPrivateDirty = info.dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            return new Debug.MemoryInfo[]{info};
        }
    }

    public static class OtherActivity extends Activity {
    }

    private static final Locale LOCALE = Locale.getDefault();
    private Application app;
    private CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance so getInstance builds a new module per test instead of one
        // configured by an earlier test.
        Field instance = ModuleImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() then gives the bound one.
        collector = new CollectorServer(0);
        System.setProperty("event.upload.url", collector.url());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so a network refresh reads "WIFI", which sent events are expected to
        // carry as A33.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        collector.stop();
        System.clearProperty("event.upload.url");
        Locale.setDefault(LOCALE);
        // Cancels any task left under id 104 on the shared runner by putting a no-op in its place
        // whose delay and period, 2^40 ms, exceed any test run, so its ticks cannot reach the next
        // test.
        com.tencent.beacon.core.a.b.a().a(104, new Runnable() {
            public void run() {
            }
        }, 1L << 40, 1L << 40);
    }

    /**
     * Turns alternating key and value arguments into a map, e.g. ("memOnOff", "y") gives
     * {memOnOff=y}, applies it in mode 1, then starts the module.
     */
    private ModuleImpl start(String... strategy) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < strategy.length; i += 2) {
            map.put(strategy[i], strategy[i + 1]);
        }
        ModuleImpl module = ModuleImpl.getInstance(app);
        module.a(1, map);
        module.c();
        return module;
    }

    /**
     * Lists the app as its only process, foreground or cached, which is what a.g checks.
     */
    private void setFront(boolean front) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private static Object field(ModuleImpl module, String name) throws Exception {
        Field field = ModuleImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(module);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and returns the params of the first
     * event with this name.
     */
    private JSONObject awaitEvent(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String event : collector.events()) {
                JSONObject json = new JSONObject(event);
                if (name.equals(json.getString("name"))) {
                    return json.getJSONObject("params");
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not received");
    }

    private String prefs(String key) {
        return com.tencent.beacon.core.a.c.a(app).a(key, "");
    }

    @Test
    public void tracksVisibleActivity() {
        ModuleImpl.getInstance(app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals(first.get().getLocalClassName(), ModuleImpl.currentActivity);
        first.pause();
        // The second activity resumes before the first stops, the order a real switch takes.
        ActivityController<OtherActivity> second = Robolectric.buildActivity(OtherActivity.class).create().start().resume();
        first.stop().destroy();
        assertEquals(second.get().getLocalClassName(), ModuleImpl.currentActivity);
        second.pause().stop();
        // Expects the name to be cleared once no activity is visible.
        assertEquals("", ModuleImpl.currentActivity);
    }

    @Test
    public void appliesStrategyClampedAndOnlyInModeOne() throws Exception {
        ModuleImpl module = start("runInfoPeriod", "10", "useTimeUpPeriod", "5000", "memOnOff", "Y",
                "cpuOnOff", "true", "useTimeOnOff", "n", "eleOnOff", "FALSE");
        // Expects 10 raised to 30 and 5000 lowered to 1800, with y, true, n and false read in any
        // case.
        assertEquals(30, field(module, "info_period"));
        assertEquals(1800, field(module, "use_period"));
        assertEquals(true, field(module, "mem_onOff"));
        assertEquals(true, field(module, "cpu_onOff"));
        assertEquals(false, field(module, "useTime_onOff"));
        assertEquals(false, field(module, "ele_onOff"));

        Map<String, String> map = new HashMap<String, String>();
        map.put("runInfoPeriod", "abc");
        map.put("memOnOff", "maybe");
        // Expects unreadable values to leave the earlier settings unchanged.
        module.a(1, map);
        assertEquals(30, field(module, "info_period"));
        assertEquals(1800, field(module, "use_period"));
        assertEquals(true, field(module, "mem_onOff"));

        map.put("runInfoPeriod", "120");
        map.put("memOnOff", "n");
        // A strategy in mode 2 is expected to change nothing.
        module.a(2, map);
        assertEquals(30, field(module, "info_period"));
        assertEquals(true, field(module, "mem_onOff"));
    }

    @Test
    public void startRunsTickEveryPeriodOnlyWithASwitchOn() throws Exception {
        ModuleImpl module = start("useTimeOnOff", "n");
        // With the use-time switch off no reporter is expected.
        assertNull(field(module, "useInfoReporter"));

        start("useTimeOnOff", "y", "runInfoPeriod", "30");
        // The first tick should come within one 30-second period; 40 seconds leaves margin.
        long end = System.currentTimeMillis() + 40000;
        while (RunInfoLoader.getRunInfo(app) == null && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertNotNull("tick ran", RunInfoLoader.getRunInfo(app));
    }

    @Test
    public void samplesAreTaggedStoredAndSent() throws Exception {
        // A German locale would print a decimal comma; the CPU pattern needs a point, so samples
        // must be formatted independently of locale.
        Locale.setDefault(Locale.GERMANY);
        // Gives Robolectric the JVM's real pid, read from /proc/self, so readings refer to this
        // process.
        ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        ModuleImpl module = start("runInfoPeriod", "300", "useTimeUpPeriod", "300", "memOnOff", "y",
                "cpuOnOff", "y", "useTimeOnOff", "n");
        // Samples are expected to end with the app info time in seconds, e.g. 5123 ms gives ",5".
        long forepid = Long.parseLong(com.tencent.beacon.core.b.b.a(app).j()) / 1000;
        String sample = "," + forepid;

        setFront(true);
        module.run();
        String mem = prefs("app_mem_info");
        String cpu = prefs("app_cpu_info");
        // Foreground samples start with F: memory carries eight numbers, CPU one with two
        // decimals.
        assertTrue(mem, mem.matches(",F(,\\d+){8}" + sample));
        assertTrue(cpu, cpu.matches(",F,\\d+\\.\\d\\d" + sample));

        setFront(false);
        // A background tick is expected to add a B sample after a semicolon, send the joined
        // samples and clear both keys once the send succeeds.
        module.run();
        JSONObject params = awaitEvent("rqd_res_occ");
        assertTrue(params.getString("A78"), params.getString("A78").matches(mem + ";,B(,\\d+){8}" + sample));
        assertTrue(params.getString("A77"), params.getString("A77").matches(cpu + ";,B,\\d+\\.\\d\\d" + sample));
        assertEquals("WIFI", params.getString("A33"));
        assertEquals("", prefs("app_mem_info"));
        assertEquals("", prefs("app_cpu_info"));
    }

    @Test
    public void failedSendKeepsSamplesForTheNextStart() throws Exception {
        ModuleImpl module = start("runInfoPeriod", "300", "useTimeUpPeriod", "300", "memOnOff", "y",
                "useTimeOnOff", "n");
        module.run();
        // With the collector down the second send fails, so both samples stay, joined by one
        // semicolon.
        collector.stop();
        module.run();
        String kept = prefs("app_mem_info");
        assertEquals(2, kept.split(";").length);

        // Runs setUp again for a new module and collector while preferences persist, as a new
        // process start would find them.
        setUp();
        start("runInfoPeriod", "300", "useTimeUpPeriod", "300", "memOnOff", "y", "useTimeOnOff", "n").run();
        // The kept samples are expected to lead the next report.
        assertTrue(awaitEvent("rqd_res_occ").getString("A78").startsWith(kept + ";"));
        assertEquals("", prefs("app_mem_info"));
    }

    @Test
    public void countsUsedAndSeenTimeInOneRecord() {
        ModuleImpl module = start("runInfoPeriod", "90", "useTimeUpPeriod", "1800");
        setFront(true);
        module.run();
        setFront(false);
        module.run();
        RunInfoBean bean = RunInfoLoader.getRunInfo(app);
        // Two ticks at 90 s add 180 s used time; only the foreground tick counts toward seen time,
        // 90 s.
        assertEquals(180, bean.getUsedTime());
        assertEquals(90, bean.getSeenTime());
        // Both ticks are expected to update one type-8 record rather than add a second.
        assertEquals(1, com.tencent.beacon.core.a.a.b.c(app, new int[]{8}).size());
    }

    @Test
    public void reportsUsageAndStartsAfresh() throws Exception {
        ModuleImpl module = start("runInfoPeriod", "300", "useTimeUpPeriod", "300");
        setFront(true);
        module.run();
        JSONObject params = awaitEvent("rqd_useInfoEvent");
        // With both periods at 300 s a single foreground tick is expected to trigger the report.
        assertEquals("5", params.getString("A41"));
        assertEquals("5", params.getString("A42"));
        assertEquals("WIFI", params.getString("A33"));
        assertTrue(params.getLong("A43") <= params.getLong("A44"));
        // The record is cleared on the runner's thread after the send, so this polls for about
        // five seconds.
        for (int i = 0; i < 50 && RunInfoLoader.getRunInfo(app) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(RunInfoLoader.getRunInfo(app));

        collector.stop();
        module.run();
        // A task queued on the single-thread runner runs only after the tasks queued before it, so
        // once the latch opens the failed report has finished.
        final CountDownLatch reported = new CountDownLatch(1);
        com.tencent.beacon.core.a.b.a().a(new Runnable() {
            public void run() {
                reported.countDown();
            }
        });
        reported.await();
        // A failed send is expected to keep the 300 s in the record.
        assertEquals(300, RunInfoLoader.getRunInfo(app).getUsedTime());
    }
}
