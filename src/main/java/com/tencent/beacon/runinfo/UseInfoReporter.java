package com.tencent.beacon.runinfo;

import android.content.Context;

import com.tencent.beacon.core.b.e;
import com.tencent.beacon.core.event.n;

import java.util.HashMap;

/**
 * Sends accumulated start, update, used and seen times as one usage event, then resets them.
 */
public final class UseInfoReporter implements Runnable {

    private Context context;

    public UseInfoReporter(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        RunInfoBean bean = RunInfoLoader.getRunInfo(this.context);
        if (bean != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            e.a(context);
            map.put("A33", e.i(this.context));
            map.put("A43", bean.getStartTime() + "");
            map.put("A44", bean.getUpdateTime() + "");
            // Stored in seconds, sent in minutes.
            map.put("A41", bean.getUsedTime() / 60 + "");
            map.put("A42", bean.getSeenTime() / 60 + "");
            // The record is deleted only after a successful send; a failed one keeps the totals
            // and the next tick posts the report again.
            boolean success = n.a("rqd_useInfoEvent", true, 0, 0, map, true);

            if (context != null && success) {
                // Deleting type 8 makes the next tick start a fresh bean with new start time and
                // zero counters.
                com.tencent.beacon.core.a.a.b.a(context, new int[]{8});
            }

            com.tencent.beacon.core.d.b.d("[runInfo] %s usedTime:%d seenTime:%d",
                    new Object[]{"rqd_useInfoEvent", bean.getUsedTime(), bean.getSeenTime()});
        }
    }

}
