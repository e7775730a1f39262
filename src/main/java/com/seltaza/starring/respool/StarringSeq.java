/*
 * Issues rolling sequence numbers: a process-wide platform sequence, a request id, and per-id
 * custom sequences whose minimum, maximum and step come from the current parameter pool. Each
 * counter lives in static state guarded by its own lock. saveSeq and saveCustSeq write the values
 * as 10-byte zero-padded ASCII records under WORK_DIR/etc, and restoreSeq and restoreCustSeq read
 * them back, so restoring must happen before numbers are handed out if a restart is to continue
 * from the saved values. run() repeats the save every scan interval until stop() clears the flag
 * and wakes it. process() performs a single save pass.
 */
package com.seltaza.starring.respool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exit.AtExit;
import com.seltaza.starring.exit.StarringExit;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.DrqSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StarringSeq implements Runnable, AtExit{
	/**
	 * Writes happen under slock (or in restoreSeq); volatile lets getCurrentPltSeq read the value
	 * without taking the lock.
	 */
	private static volatile int seqNo=0;
	private static long reqId = 0L;
	/**
	 * flock serializes reads and writes of every state file; slock guards seqNo, qlock guards
	 * reqId, and sCustLock guards customSeqNoMap.
	 */
	private static final Lock flock = new ReentrantLock();
	private static final Lock slock = new ReentrantLock();
	private static final Lock qlock = new ReentrantLock();
	/**
	 * Maps each custom id to the value it last issued, which is the value saved to and restored
	 * from that id's file.
	 */
	private static ConcurrentHashMap<String, Integer> customSeqNoMap = new ConcurrentHashMap<String, Integer>();
    private static final Lock sCustLock = new ReentrantLock();
    
	/**
	 * Loop condition for run(); stop() clears it.
	 */
	private boolean flag = true ;
    /**
     * The id's sequence settings in the current parameter pool. Throws 10415 when it has none.
     */
    private static DrqSeq getConfiguredDrqSeq(String id) {
        DrqSeq drqSeq = PoolOperate.getCurrVerParmPool().getEsadmin().getDrqSeq(id);
        if(null == drqSeq){
        	throw new BaseException("10415",new Object[]{id}) ;
        }
        return drqSeq;
    }
    /**
     * A missing entry is first seeded with the minimum, and then the step is added, so the first
     * value returned is min+step, not min. Example with min 1, max 5, step 2: it returns 3, then
     * 5, then 7 exceeds 5 and it returns 1, then 3. An overshoot is not carried over past the
     * wrap.
     */
    public static int getCustomSeq(String id) {
        DrqSeq drqSeq = getConfiguredDrqSeq(id);
        int maxSeqNo = drqSeq.getMaxVal();
        int minSeqNo = drqSeq.getMinVal();
        int step = drqSeq.getStep();
        sCustLock.lock();
        if (!customSeqNoMap.containsKey(id)) {
            customSeqNoMap.put(id, minSeqNo);
        }
        int seqNo = customSeqNoMap.get(id);
        try {
            seqNo += step;
            // wrap around to the minimum once the maximum is exceeded
            if (seqNo > maxSeqNo) {
                seqNo = minSeqNo;
            }
            customSeqNoMap.put(id, seqNo);
        } finally {
            sCustLock.unlock();
        }
        return seqNo;
    }
    /**
     * Returns the last issued value without advancing it, seeding a missing id with its minimum.
     */
    public static int getCusCurrentseq(String id){
         DrqSeq drqSeq = getConfiguredDrqSeq(id);
         int minSeqNo = drqSeq.getMinVal();
    	 sCustLock.lock();
	        if (!customSeqNoMap.containsKey(id)) {
	            customSeqNoMap.put(id, minSeqNo);
	        }
	        int seqNo = customSeqNoMap.get(id);
	        sCustLock.unlock();
	        return seqNo;
    }
    
    /**
     * The getCustomSeq call fails with 10415 for an unconfigured id and makes sure the key exists;
     * the value it advances is then overwritten. The new value is stored without a range check.
     */
    public static void setCustomSeq(String id , int seqNo) {
        
    	getCustomSeq(id);
    	sCustLock.lock();
    	try {
    		if (customSeqNoMap.containsKey(id)) {
                customSeqNoMap.put(id, seqNo);
            }
    	}finally {
            sCustLock.unlock();
        }
    }
    /**
     * Only ids already present in the map are updated. A value outside [min, max] resets the id to
     * min; for example, with range 1..100, setting 150 stores 1.
     */
    public static void setCurrentCustomSeq(String id , int seqNo) {
        DrqSeq drqSeq = getConfiguredDrqSeq(id);
        int maxSeqNo = drqSeq.getMaxVal();
        int minSeqNo = drqSeq.getMinVal();
    	sCustLock.lock();
    	try {
    		if (customSeqNoMap.containsKey(id)) {
    			if(seqNo<minSeqNo || seqNo>maxSeqNo){
	                customSeqNoMap.put(id, minSeqNo);
    			}else{
    				customSeqNoMap.put(id, seqNo);
    			}
            }
    	}finally {
            sCustLock.unlock();
        }
    }
    /**
     * Resets the id to its minimum and writes that value to the id's file right away, so a restart
     * restores the reset value. buf is zero-initialized, so the bytes after the digits are 0.
     */
    public static void clearCustomSeq(String id){
        DrqSeq drqSeq = getConfiguredDrqSeq(id);
        int minSeqNo = drqSeq.getMinVal();
    	sCustLock.lock();
    	try {
        	customSeqNoMap.put(id, minSeqNo);
    	}finally {
            sCustLock.unlock();
        }
    	// Per-id files share the platform file's name with "_SEQ_" and the id appended.
    	String fname = SysDef.WORK_DIR+"/etc/" + "Seltaza_Star_Stat";
		String seqFName = fname + "_SEQ_" + id;
		int seqNo = customSeqNoMap.get(id);
		FileOutputStream fo = null;
		byte[] buf = new byte[10];
		try {
			fo = new FileOutputStream(seqFName);
			byte bSeq[] = String.valueOf(seqNo).getBytes();			
			int len = bSeq.length > buf.length ? buf.length : bSeq.length;
			System.arraycopy(bSeq, 0, buf, 0, len);
			flock.lock();
			try {
				fo.write(buf);
				fo.flush();
			} finally {
				flock.unlock();
			}
		} catch (FileNotFoundException e) {
			throw new BaseException("10301", e, new Object[] { seqFName });
		} catch (SecurityException e) {
			throw new BaseException("10305", e, new Object[] { seqFName });
		} catch (IOException e) {
			throw new BaseException("10314", e, new Object[] { seqFName,
					new Integer(buf.length) });
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
			}
		}
    }
	
	/**
	 * Increments the value and wraps from 99999999 back to 1, so results stay in 1..99999999 and
	 * fit the %08d field in getTranSeq.
	 */
	public static int getPltSeq(){
		int seq = 0;
		slock.lock();
		try {
			seqNo++;
			if (seqNo>99999999)
				seqNo = 1;
			seq = seqNo;
		}finally {
			slock.unlock();
		}
		return seq;
	}
	
	/**
	 * An unlocked read; another thread may advance the value immediately afterwards.
	 */
	public static int getCurrentPltSeq(){
		return seqNo;
	}
	/**
	 * A value above 99999999 becomes 1; any other value, including zero or a negative one, is
	 * stored unchanged, and the next getPltSeq returns that value plus one.
	 */
	public static void updatePltSeqNo(int pltseqNo){
		slock.lock();
		try{
			if (pltseqNo>99999999)
				seqNo = 1;
			else
				seqNo=pltseqNo;
		}finally{
			slock.unlock();
		}
	}
	/**
	 * Same wrap rule as getPltSeq, kept separately: results run from 1 to 99999999.
	 */
	public static long getReqId(){
		long id = 0 ;
		 qlock.lock() ;
		 try{
			 reqId +=1;
			 if(reqId > 99999999L){
				  reqId = 1L ;
			 }
			 id = reqId ;
		 }finally{
			 qlock.unlock() ;
		 }
		 return id ;
	}

	/**
	 * FileOutputStream truncates the file, so after a successful save it holds exactly 10 bytes.
	 * Example: seqNo 1234 is written as the digits 1234 followed by six zero bytes. flock covers
	 * only the write, not the open.
	 */
	public void saveSeq() throws BaseException {
		String fname = SysDef.WORK_DIR+"/etc/" + "Seltaza_Star_Stat";
		FileOutputStream fo = null;
		// the sequence is stored as a fixed 10-byte, zero-padded record
		byte buf[] = new byte[10];
		try {

			for (int i = 0; i < buf.length; i++) {
				buf[i] = 0;
			}
			fo = new FileOutputStream(fname);
			byte bSeq[] = String.valueOf(seqNo).getBytes();
			int len = bSeq.length > buf.length ? buf.length : bSeq.length;
			System.arraycopy(bSeq, 0, buf, 0, len);

			flock.lock();
			try {
				fo.write(buf);
				fo.flush();
			} finally {
				flock.unlock();
			}
		} catch (FileNotFoundException e) {
			throw new BaseException("10301", e, new Object[] { fname });
		} catch (SecurityException e) {
			throw new BaseException("10305", e, new Object[] { fname });
		} catch (IOException e) {
			throw new BaseException("10314", e, new Object[] { fname,
					new Integer(buf.length) });
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
			}
		}
	}
    /**
     * Walks the map's keys with ConcurrentHashMap's weakly consistent iterator. The first failure
     * throws out of the loop, so the remaining ids are not saved in that pass.
     */
    public void saveCustSeq() throws BaseException {
        String fname = SysDef.WORK_DIR+"/etc/" + "Seltaza_Star_Stat";
        String seqFName = "";
        Iterator<String> it = customSeqNoMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            seqFName = fname + "_SEQ_" + key;
            int seqNo = customSeqNoMap.get(key);
            FileOutputStream fo = null;
            byte buf[] = new byte[10];
            try {
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = 0;
                }
                fo = new FileOutputStream(seqFName);
                byte bSeq[] = String.valueOf(seqNo).getBytes();
                int len = bSeq.length > buf.length ? buf.length : bSeq.length;
                System.arraycopy(bSeq, 0, buf, 0, len);
                flock.lock();
                try {
                    fo.write(buf);
                    fo.flush();
                } finally {
                    flock.unlock();
                }
            } catch (FileNotFoundException e) {
                throw new BaseException("10301", e, new Object[] { seqFName });
            } catch (SecurityException e) {
                throw new BaseException("10305", e, new Object[] { seqFName });
            } catch (IOException e) {
                throw new BaseException("10314", e, new Object[] { seqFName, 
                        new Integer(buf.length) });
            } finally {
                try {
                    if (fo != null) {
                        fo.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
	/**
	 * Reads up to 10 bytes and strips everything except digits, including the zero padding, before
	 * parsing. A missing file leaves seqNo unchanged. A read error sets it to 1 and throws 10315.
	 * Unparseable content, such as an empty file that yields "", throws 10000.
	 */
	@SuppressWarnings({ "resource", "unused" })
	public void restoreSeq() throws BaseException {
		String fname = SysDef.WORK_DIR+"/etc/" + "Seltaza_Star_Stat";
		FileInputStream fi = null;
		
		byte buf[] = new byte[10];
		try {
			fi = new FileInputStream(fname);
			flock.lock();
			try {
				fi.read(buf);
			} finally {
				flock.unlock();
			}
			try {
				String numStr = new String(buf);
				numStr = getNumStr(numStr);
				seqNo = Integer.parseInt(numStr);
			} catch (Exception e) {
				throw new BaseException("10000", e, new Object[] { "从平台状态文件中解析流水号失败" });
			}
		} catch (FileNotFoundException e) {
			// no saved state yet: keep the current sequence
		} catch (IOException e) {
			seqNo=1;
			throw new BaseException("10315", e, new Object[] { fname,
					new Integer(buf.length) });
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
    /**
     * The ids come from the supplied configuration map, not from customSeqNoMap, so only
     * configured ids are restored. An id with no file is skipped and keeps whatever it had before.
     */
    @SuppressWarnings("resource")
    public void restoreCustSeq(ConcurrentHashMap<String, DrqSeq> seqNoMap) throws BaseException {
        String fname = SysDef.WORK_DIR+"/etc/" + "Seltaza_Star_Stat";
        String seqFName = "";
        int seqNo = 0;
        Iterator<String> it = seqNoMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
	        seqFName = fname + "_SEQ_" + key;
	        FileInputStream fi = null;
	        byte buf[] = new byte[10];
	        try {
	            fi = new FileInputStream(seqFName);
	            flock.lock();
	            try {
	                fi.read(buf);
	            } finally {
	                flock.unlock();
	            }
	            try {
	                String numStr = new String(buf);
	                numStr = getNumStr(numStr);
	                seqNo = Integer.parseInt(numStr);
	                customSeqNoMap.put(key, seqNo);
	            } catch (Exception e) {
	                throw new BaseException("10000", e, new Object[] { "从平台状态文件中解析流水号失败" });
	            }
	        } catch (FileNotFoundException e) {
	            // no saved state for this sequence: skip it
	        } catch (IOException e) {
	            seqNo = 1;
	            customSeqNoMap.put(key, seqNo);
	            throw new BaseException("10315", e, new Object[] { seqFName,
	                    new Integer(buf.length) });
	        } finally {
	            try {
	                if (fi != null) {
	                    fi.close();
	                }
	            } catch (Exception e) {
	            }
	        }
        }
    }
	
	/**
	 * Builds a 30-character number: the node id as 10 characters, a 12-character timestamp and an
	 * 8-digit platform sequence. Each call consumes one getPltSeq value.
	 */
	public static String getTranSeq(String nodeId) {
		int seq = getPltSeq();
		int length = 0;
		if (!StringTool.isNullOrEmpty(nodeId)) {
			length = nodeId.length();
		}
		// The length is taken before truncation, so for longer ids the padding loop adds nothing
		// and the format is just "%S".
		if (length > 10) {
			nodeId = nodeId.substring(0, 10);
		}
		// left-pad the node id with zeros to 10 characters
		String fmt = "";
		for (int i = length; i < 10; i++) {
			fmt += "0";
		}
		// %S upper-cases the id. Example: "ab12" gets fmt "000000%S" and becomes "000000AB12". A
		// null or empty id becomes ten zeros.
		fmt += "%S";
		nodeId = String.format(fmt, nodeId == null ? "" : nodeId);
		String strSeq = nodeId
				+ DateTool.getNowDateByFmt("yyMMddhhmmss")
				+ String.format("%08d", seq);
		return strSeq;
	}

	/**
	 * The platform value is saved first; if saveSeq throws, the custom save is skipped.
	 */
	public void process() throws BaseException {
		saveSeq();
		saveCustSeq();
	}
	/**
	 * Synchronized so that wait and notifyAll on this instance work; wait releases the monitor,
	 * which lets stop() enter. The scan time is read in seconds once at startup and defaults to
	 * 3000 ms when not positive.
	 */
	@Override
	public synchronized void run() {
		flag = true;
		System.out.println(SysDef.LINE_SP + "-------------------- 流水号自动保存线程启动成功 --------------------" + SysDef.LINE_SP);
		Thread.currentThread().setName("StarringSeq is is : " + Thread.currentThread().getId());
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin(); 
		int scanTimeInt = esAdmin.getScanTime();
		if(scanTimeInt<=0){
			scanTimeInt = 3000;
		}else{
			scanTimeInt = scanTimeInt*1000;
		}
		while (flag) {
			try {
				// If the wait is interrupted, that round's save is skipped and the flag is checked
				// again.
				this.wait(scanTimeInt);
			} catch (Exception e) {
				continue;
			}
			try {
				saveSeq();
				saveCustSeq();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits on a private monitor that nothing notifies, so it lasts at least the given time. An
	 * interrupt does not cut it short and is swallowed. A negative time is treated as 0.
	 */
	public static void sleep(int time){
		Object monitor = new Object();
		long elapsedTime = 0;
		long begin = System.currentTimeMillis();
		if(time<0)time=0;
		synchronized (monitor) {
			while (time>elapsedTime){
				try {
					monitor.wait (time-elapsedTime);
					elapsedTime = System.currentTimeMillis() - begin;
				} catch(InterruptedException e) {
					elapsedTime = System.currentTimeMillis() - begin;
				}
			}
		}
	}
	
	/**
	 * notifyAll wakes run() from its wait, so the loop ends without sitting out the rest of the
	 * interval.
	 */
	public synchronized void stop() {
		flag = false;
		this.notifyAll();
	}
	
	/**
	 * Removes every non-digit character. Example: "1234" followed by six NUL bytes becomes "1234";
	 * a leading minus sign is dropped as well.
	 */
	public static String getNumStr(String str) {
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/**
	 * Two threads each draw 10 numbers and save them. The main thread then waits 10 seconds,
	 * restores from the file, prints one transaction number and draws 10 more. A failure to
	 * register with StarringExit is ignored.
	 */
	public static void main(String[] args) {
		try {
			StarringExit.atExit(new StarringSeq());
		} catch (Exception e1) {
		}
		Thread t1 = new Thread() {
			public void run() {
				for (int i = 0; i < 10; i++) {
					int seq = StarringSeq.getPltSeq();
					System.out.println("t1 seq:" + seq);
					try {
						StarringSeq.sleep(50);
					} catch (Exception e) {
					}
				}
				try {
					new StarringSeq().saveSeq();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Thread t2 = new Thread() {
			public void run() {
				for (int i = 0; i < 10; i++) {
					int seq = StarringSeq.getPltSeq();
					System.out.println("t2 seq:" + seq);
					try {
						StarringSeq.sleep(50);
					} catch (Exception e) {
					}
				}
				try {
					new StarringSeq().saveSeq();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t1.start();
		t2.start();
		try {
			sleep(10000);
			new StarringSeq().restoreSeq();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.println("TranSeq[" + getTranSeq("") + "]");
		for (int i = 0; i < 10; i++) {
			int seq = getPltSeq();
			System.out.println("main seq:" + seq);
			try {
				StarringSeq.sleep(50);
			} catch (Exception e) {
			}
		}
	}

}
