/*
 * Reads the first stored type-8 record back as a RunInfoBean: the record's e field is deserialized
 * through h.a, and its a field is copied into the bean's cid. A null context, no records or an
 * object of another type yield null, and ModuleImpl then starts a new bean.
 */
package com.tencent.beacon.runinfo;

import android.content.Context;

import com.tencent.beacon.core.d.h;

import java.util.List;

public final class RunInfoLoader {

    public static RunInfoBean getRunInfo(Context context) {
        RunInfoBean bean = null;
        if (context != null) {
            List<com.tencent.beacon.core.a.a.a> arr = com.tencent.beacon.core.a.a.b.c(context, new int[]{8});
            if (arr != null && arr.size() > 0) {
                com.tencent.beacon.core.a.a.a record = arr.get(0);
                if (record != null) {
                    Object o = h.a(record.e);
                    if (o != null && RunInfoBean.class.isInstance(o)) {
                        bean = RunInfoBean.class.cast(o);
                        if (bean != null) {
                            bean.setCid(record.a);
                        }
                    }
                }
            }
        }
        return bean;
    }

}
