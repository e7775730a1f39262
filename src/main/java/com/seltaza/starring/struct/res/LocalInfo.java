package com.seltaza.starring.struct.res;

import com.seltaza.starring.struct.comm.ShmStatInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local Info define
 */
public class LocalInfo implements Serializable {

    /**
     * Serializable ID
     */
    private static final long serialVersionUID = -7085986958185473054L;

    /**
     * Values for locMchStat. A new LocalInfo starts at 0, which is MACH_STOP.
     */
    public static final int MACH_STOP = 0;
    public static final int MACH_RUN = 1;
    public static final int MACH_START = 2;

    /**
     * local machine name
     */
    private String locMchName;

    /**
     * system state(MACH_STOP-> stop)
     */
    private int locMchStat;

    /**
     * Project Name
     */
    private String projectName;

    /**
     * system start time
     */
    private Date startDate = null;

    private long starTime;

    /**
     * system start type
     */
    private int revFlag;

    /**
     * system running time
     */
    private long batDtime;

    /**
     * Dtd File.
     */
    private String deName;

    /**
     * recent Res version
     */
    private String curResNewVer;

    /**
     * recent param version
     */
    private String curParNewVer;

    /**
     * statics data
     */
    private StatInfo statInfo = new StatInfo();

    /**
     * shmstatinfo--reference(process ID()) of parmp
     */
    private Map<String, ShmStatInfo> parmPStatHashMap = new ConcurrentHashMap<String, ShmStatInfo>();

    /**
     * shmstatinfo--reference(process ID()) of resp
     */
    private Map<String, ShmStatInfo> resPStatHashMap = new ConcurrentHashMap<String, ShmStatInfo>();

    /**
     * @return the locMchName
     */
    public String getLocMchName() {
        return locMchName;
    }

    /**
     * @param locMchName the locMchName to set
     */
    public void setLocMchName(String locMchName) {
        this.locMchName = locMchName;
    }

    /**
     * @return the locMchStat
     */
    public int getLocMchStat() {
        return locMchStat;
    }

    /**
     * @param locMchStat the locMchStat to set
     */
    public void setLocMchStat(int locMchStat) {
        // Any int is stored. Nothing here limits it to the MACH_ constants.
        this.locMchStat = locMchStat;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @param projectName the projectName to set
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate) {
        // Stores the Date reference itself, so changing that Date object later also changes what
        // getStartDate returns.
        this.startDate = startDate;
    }

    /**
     * @return the starTime
     */
    public long getStarTime() {
        return starTime;
    }

    /**
     * @param starTime the starTime to set
     */
    public void setStarTime(long starTime) {
        // starTime is a long kept apart from startDate. The two are set independently, and nothing
        // here keeps them in step.
        this.starTime = starTime;
    }

    /**
     * @return the revFlag
     */
    public int getRevFlag() {
        return revFlag;
    }

    /**
     * @param revFlag the revFlag to set
     */
    public void setRevFlag(int revFlag) {
        this.revFlag = revFlag;
    }

    /**
     * @return the batDtime
     */
    public long getBatDtime() {
        return batDtime;
    }

    /**
     * @param batDtime the batDtime to set
     */
    public void setBatDtime(long batDtime) {
        this.batDtime = batDtime;
    }

    /**
     * @return the deName
     */
    public String getDeName() {
        return deName;
    }

    /**
     * @param deName the deName to set
     */
    public void setDeName(String deName) {
        this.deName = deName;
    }

    /**
     * @return the curResNewVer
     */
    public String getCurResNewVer() {
        return curResNewVer;
    }

    /**
     * @param curResNewVer the curResNewVer to set
     */
    public void setCurResNewVer(String curResNewVer) {
        this.curResNewVer = curResNewVer;
    }

    /**
     * @return the curParNewVer
     */
    public String getCurParNewVer() {
        return curParNewVer;
    }

    /**
     * @param curParNewVer the curParNewVer to set
     */
    public void setCurParNewVer(String curParNewVer) {
        this.curParNewVer = curParNewVer;
    }

    /**
     * @return the statInfo
     */
    public StatInfo getStatInfo() {
        // Starts as a new StatInfo, so it is non-null unless setStatInfo(null) is called. The
        // returned object is the live one, not a copy.
        return statInfo;
    }

    /**
     * @param statInfo the statInfo to set
     */
    public void setStatInfo(StatInfo statInfo) {
        this.statInfo = statInfo;
    }

    /**
     * @return the parmPStatHashMap
     */
    public Map<String, ShmStatInfo> getParmPStatHashMap() {
        // Returns the map itself, so callers add and remove process entries on it directly.
        return parmPStatHashMap;
    }

    /**
     * @param parmPStatHashMap the parmPStatHashMap to set
     */
    public void setParmPStatHashMap(Map<String, ShmStatInfo> parmPStatHashMap) {
        // Replaces the map by reference. The default is a ConcurrentHashMap, but whatever Map is
        // passed is used as given.
        this.parmPStatHashMap = parmPStatHashMap;
    }

    /**
     * @return the resPStatHashMap
     */
    public Map<String, ShmStatInfo> getResPStatHashMap() {
        return resPStatHashMap;
    }

    /**
     * @param resPStatHashMap the resPStatHashMap to set
     */
    public void setResPStatHashMap(Map<String, ShmStatInfo> resPStatHashMap) {
        this.resPStatHashMap = resPStatHashMap;
    }

}
