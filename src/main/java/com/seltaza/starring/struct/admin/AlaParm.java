/*
 * Holds the settings of one application: descriptive strings, a start type, a flag, a log
 * parameter object, an auto-reboot object and two string-keyed maps, one of AlaMch machine entries
 * and one of PrioMch priority entries. objectClone builds a deep copy by replacing the nested
 * objects and both maps with fresh copies, so changes to the copy do not reach the original.
 * getAlaMch and getPrioMch also return copies of a map entry rather than the stored one, while the
 * map getters return the live maps.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用信息 管理
 */
public class AlaParm implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 5365037704134121157L;

	private String alaName; 						//应用名称
	private String alaDesc; 						//应用描述
	private int startTyp;   						//启动类型
	private String operDB; 							//操作权限
	private boolean subSysRute;						//是否手动切换,true-标识是
	private LogParam alaLog; 						//日志信息
	/**
	 * Both maps start empty rather than null, so objectClone and the lookup methods can iterate or
	 * query them without a null check unless a setter stores null.
	 */
	private ConcurrentHashMap<String,AlaMch> alaMchMap = new ConcurrentHashMap<>(); 	//机器信息
	private AutoReboot autoReboot;
	private ConcurrentHashMap<String,PrioMch> prioMchMap = new ConcurrentHashMap<>(); 	//优先级
	public String getAlaName() {
		return alaName;
	}
	public void setAlaName(String alaName) {
		this.alaName = alaName;
	}
	public String getAlaDesc() {
		return alaDesc;
	}
	public void setAlaDesc(String alaDesc) {
		this.alaDesc = alaDesc;
	}
	public int getStartTyp() {
		return startTyp;
	}
	public void setStartTyp(int startTyp) {
		this.startTyp = startTyp;
	}
	public String getOperDB() {
		return operDB;
	}
	public void setOperDB(String operDB) {
		this.operDB = operDB;
	}
	public boolean isSubSysRute() {
		return subSysRute;
	}
	public void setSubSysRute(boolean subSysRute) {
		this.subSysRute = subSysRute;
	}
	public LogParam getAlaLog() {
		return alaLog;
	}
	public void setAlaLog(LogParam alaLog) {
		this.alaLog = alaLog;
	}
	public ConcurrentHashMap<String, AlaMch> getAlaMchMap() {
		return alaMchMap;
	}
	public void setAlaMchMap(ConcurrentHashMap<String, AlaMch> alaMchMap) {
		this.alaMchMap = alaMchMap;
	}
	
	public AutoReboot getAutoReboot() {
		return autoReboot;
	}
	public void setAutoReboot(AutoReboot autoReboot) {
		this.autoReboot = autoReboot;
	}
	
	public ConcurrentHashMap<String, PrioMch> getPrioMchMap() {
		return prioMchMap;
	}
	public void setPrioMchMap(ConcurrentHashMap<String, PrioMch> prioMchMap) {
		this.prioMchMap = prioMchMap;
	}
	@Override
	public String getName() {
		return null;
	}
	@Override
	public void print() {
	}
	
	@Override
	public Object objectClone()
	{
		AlaParm alaparm = null;
		try {
			// super.clone() copies fields as references, so the log, the reboot object and both
			// maps are still shared at this point; the steps below replace each of them.
			alaparm = (AlaParm)super.clone();
			// A null nested object stays null in the copy.
			if (null != alaLog )
			{
				LogParam alaLogClone = (LogParam)alaLog.objectClone();
				alaparm.setAlaLog(alaLogClone);
			}

			if (null != this.autoReboot )
			{
				AutoReboot autoRebootClone = (AutoReboot)this.autoReboot.objectClone();
				alaparm.setAutoReboot(autoRebootClone);
			}

			// 深拷贝机器信息与优先级表
			ConcurrentHashMap<String,AlaMch> alaMchMapclone = new ConcurrentHashMap<>();
			Set<String> set = alaMchMap.keySet();
			// Each entry is cloned separately, so an AlaMch stored under two keys becomes two
			// distinct objects in the copy.
			for (String str : set) {
				AlaMch alaMch = alaMchMap.get(str);
				AlaMch alaMchclone = (AlaMch)alaMch.objectClone();
				alaMchMapclone.put(str, alaMchclone);
			}
			alaparm.setAlaMchMap(alaMchMapclone);

			ConcurrentHashMap<String,PrioMch> prioMchMapclone = new ConcurrentHashMap<>();
			Set<String> set2 = prioMchMap.keySet();
			for (String str : set2) {
				PrioMch prioMch = prioMchMap.get(str);
				PrioMch prioMchclone = (PrioMch)prioMch.objectClone();
				prioMchMapclone.put(str, prioMchclone);
			}
			alaparm.setPrioMchMap(prioMchMapclone);

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return alaparm;
	}
	
	/**
	 * Returns a copy of the entry for key, or null when the key is absent, so editing the result
	 * does not change the stored entry; a null key makes ConcurrentHashMap.get throw
	 * NullPointerException.
	 */
	public PrioMch getPrioMch(String key)
	{
		PrioMch prioplatprtClone = null;
		PrioMch prioMch = prioMchMap.get(key);
		if (prioMch != null)
			prioplatprtClone = (PrioMch)prioMch.objectClone();

    	return prioplatprtClone;
	}
	
	public AlaMch getAlaMch(String key)
	{
		AlaMch alaMchClone = null;
		AlaMch alaservClone = alaMchMap.get(key);
		if (alaservClone != null)
			alaMchClone = (AlaMch)alaservClone.objectClone();
    	return alaMchClone;
	}

	public static void main(String[] args)
	{
		AlaParm alaParm = new AlaParm();
		alaParm.setAlaDesc("desc");
		AlaMch alaMch = new AlaMch();
		alaMch.setMchName("mchname");
		alaParm.getAlaMchMap().put("abc", alaMch);
		alaParm.getAlaMchMap().put("def", alaMch);
		
		int n = alaParm.getAlaMchMap().size();

		
		// The same AlaMch sits under both keys, so n is 2; the copy's map is a new map holding two
		// separate clones, and clearing it leaves n at 2 while m drops to 0.
		AlaParm clone = (AlaParm)alaParm.objectClone();
	
		int m = clone.getAlaMchMap().size();
		if ( m > 0 )
		{
			clone.getAlaMchMap().get("def").getMchName(); 
			String def = "abc";
			clone.getAlaMchMap().clear();
		}
		
		
		n = alaParm.getAlaMchMap().size();
		m  = clone.getAlaMchMap().size();
	}
	@Override
	public String toXML() {
		return null;
	}
}
