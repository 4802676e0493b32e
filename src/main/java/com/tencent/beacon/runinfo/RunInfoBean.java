/*
 * Holds one serializable set of run-info counters behind plain getters and setters.
 */
package com.tencent.beacon.runinfo;

import java.io.Serializable;

/**
 * Accumulated run info, stored serialized as the single record of type 8; used and seen times
 * are in seconds.
 */
public class RunInfoBean implements Serializable {
    /**
     * Fixed so stored bytes still read back after recompiling; changing it makes records already
     * stored fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Read and written only through the accessor pair below.
     */
    private long cid;
    private long startTime;
    private long updateTime;
    private long usedTime;
    private long seenTime;

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }

    public long getSeenTime() {
        return seenTime;
    }

    public void setSeenTime(long seenTime) {
        this.seenTime = seenTime;
    }
}
