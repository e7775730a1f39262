/*
 * Moves DrqMsgInfo messages between services, either through an in-process queue manager or over a
 * socket to another machine. Senders call sendData, which routes on the message's same-machine
 * flag. putMsg registers the message with TranMsgReg and ParalMsgReg and queues it in the
 * MessageGroup for the destination name. sendDataRemote sends attached files, then a fixed-width
 * text header and the SDO byte buffer, and reads back an 8-byte status. Receivers call a getMsg
 * overload, which takes the message from the group and deregisters it from TranMsgReg. All queue
 * access goes through one static IMessageManager that initMsg creates lazily; the get and put
 * paths fail while it is still null.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.esb.drq.util.DRQFormatOper;
import com.seltaza.starring.esb.queue.IMessageManager;
import com.seltaza.starring.esb.queue.MessageGroup;
import com.seltaza.starring.esb.queue.support.MessageManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.client.FSClient;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;

/**
 * 说 明：实现sendData、getMsg、putMsg、initMsg等操作
 */

public class DRQ {

    // 消息管理类
    private static IMessageManager msgManager = null;

    /**
     * 发送请求类型标识，同队列类型一致
     */
    public static final short REQUEST = 1;

    /**
     * 发送应答类型标识，同队列类型一致
     */
    public static final short RESPONSE = 2;

    /**
     * 调用方式：DRQ.sendData(DrqMsgInfo drq, short type)
     * @param drq 请求信息组装
     * @param type 请求或应答
     * @return false 返回失败 true 返回成功
     * @throws BaseException 异常
     *   
     */
    public static boolean sendData(DrqMsgInfo drq, short type) throws BaseException {

        //判断是请求发送还是应答发送.
        if (type == REQUEST) {
            //请求发送
            sendReqData(drq);
        } else if (type == RESPONSE) {
            //应答发送
            sendRspData(drq);
        }
        // Always returns true, even when type is neither REQUEST nor RESPONSE and nothing is sent;
        // send failures arrive only as BaseException, because sendReqData and sendRspData reach
        // putMsg or sendDataRemote, which return true or throw.
        return true;
    }

    /**
     * 调用方式：DRQ.getMsg(String dtaName, String msgId, short type, long timeOut)
     * @param dtaName 请求方
     * @param msgId 消息号
     * @param type 队列类型 1：请求，2：应答，3：会话
     * @param timeOut 
     * @return DrqMsgInfo
     * @throws BaseException
     *   
     */
    public static DrqMsgInfo getMsg(String dtaName, String msgId, short type, long timeOut) throws BaseException {
        DrqMsgInfo drqMsgInfo = null;

        // Guards against use before initMsg has created the shared manager.
        if (msgManager == null) {
            throw new BaseException("10001", new Object[]{"msgManager"});
        }

        // Only the RESPONSE branch uses timeOut; a request or session lookup is by msgId alone,
        // and any other type leaves the result null.
        if (type == REQUEST) {
            drqMsgInfo = msgManager.getMsgGroup(dtaName).getRequest(msgId);
        } else if (type == RESPONSE) {
            drqMsgInfo = msgManager.getMsgGroup(dtaName).getResponse(msgId, timeOut);
        } else if (type == 3) {
            // Type 3 reads the session queue, matching the type 3 branch that putMsg uses to store
            // sessions.
            drqMsgInfo = msgManager.getMsgGroup(dtaName).getSession(msgId);
        }

        // Deregistration runs whether or not a message was found, undoing the
        // TranMsgReg.addTranMsgInfo made in putMsg; a false result turns into error 12001 even
        // when a message was taken.
        if (!TranMsgReg.removeTranMsgInfo(msgId)) {
            //12001:还原失败
            throw new BaseException("12001");
        }

        return drqMsgInfo;
    }

    /**
     * 服务端（即本节点）等待并接收对方请求消息
     * 
     * @param dtaName 请求方
     * @param prio 优先级
     * @param timeOut 
     * @return DrqMsgInfo
     * @throws BaseException
     */
    public static DrqMsgInfo getMsg(String dtaName, short prio, long timeOut) throws BaseException {

        if (msgManager == null) {
            throw new BaseException("10001", new Object[]{"msgManager"});
        }

        // Takes the next request of the given priority for dtaName, waiting up to timeOut; a null
        // result skips deregistration and is returned as is.
        DrqMsgInfo drqMsgInfo = msgManager.getMsgGroup(dtaName).getRequest(prio, timeOut);

        if (drqMsgInfo != null) {
            // Unlike the msgId overload, this one deregisters by the request id carried inside the
            // received message.
            if (!TranMsgReg.removeTranMsgInfo(drqMsgInfo.getReqId())) {
                //12001:还原失败
                throw new BaseException("12001");
            }

            // Copies the sender's business sequence number into the thread's DtaInfo, the reverse
            // of sendReqData, which copies DtaInfo's reqSeq into outgoing requests, so the number
            // follows the call chain.
            if (!StringTool.isNullOrEmpty(drqMsgInfo.getBusSeqNo())) {
                DtaInfo dtaInfo = DtaInfo.getInstance();
                dtaInfo.setReqSeq(drqMsgInfo.getBusSeqNo());
            }
        }

        return drqMsgInfo;
    }

    /**
     * 服务端（即本节点）等待并接收对方应答消息
     * 
     * @param dtaName 应答方
     * @param type 请求类型
     * @param timeOut
     * @return DrqMsgInfo
     * @throws BaseException
     */
    public static DrqMsgInfo getMsg(String dtaName, int type, long timeOut) {
        // Only RESPONSE reads anything here; for any other type the result stays null and the
        // method returns null.
        DrqMsgInfo drqMsgInfo = null;

        if (msgManager == null) {
            throw new BaseException("10001", new Object[]{"msgManager"});
        }
        if (type == REQUEST) {
        	
        } else if (type == RESPONSE) {
            // Takes the next response for dtaName in arrival order, without naming a message id,
            // waiting at most timeOut.
            drqMsgInfo = msgManager.getMsgGroup(dtaName).getResponse(timeOut);
        }

        // Only a real message is deregistered, so a timed-out wait returns null without touching
        // TranMsgReg.
        if (drqMsgInfo != null) {
            if (!TranMsgReg.removeTranMsgInfo(drqMsgInfo.getReqId())) {
                //12001:还原失败
                throw new BaseException("12001");
            }
        }

        return drqMsgInfo;
    }

    /**
     * 按级别等待并接收应答消息
     * 
     * @param dtaName 应答方
     * @param type 请求类型
     * @param timeOut
     * @param level 级别
     * @return DrqMsgInfo
     * @throws BaseException
     */
    public static DrqMsgInfo getMsg(String dtaName, int type, long timeOut, int level) {
        // Same flow as the three-argument overload, except that responses are filtered by level.
        DrqMsgInfo drqMsgInfo = null;

        if (msgManager == null) {
            throw new BaseException("10001", new Object[]{"msgManager"});
        }

        if (type == REQUEST) {

        } else if (type == RESPONSE) {
            // Note the argument order: level comes first, then timeOut, the reverse of this
            // method's own parameters.
            drqMsgInfo = msgManager.getMsgGroup(dtaName).getResponse(level, timeOut);
        }

        if (drqMsgInfo != null) {
            if (!TranMsgReg.removeTranMsgInfo(drqMsgInfo.getReqId())) {
                //12001:还原失败
                throw new BaseException("12001");
            }
        }

        return drqMsgInfo;
    }

    /**
     * putMsg(DrqMsgInfo drq)
     * 请求／应答，utils-->queue
     * @param drq 请求信息组装
     * @return false 失败 true 成功
     * @throws BaseException 异常
     */
    public static boolean putMsg(DrqMsgInfo drq) throws BaseException {
        // The routing fields are read up front so the error paths below can still use msgId for
        // cleanup.
        String dtaName = drq.getdDtaName();
        String mchName = drq.getdMachnName();
        String version = drq.getParVersion();
        short svcPrio = drq.getSvcPrio();
        String msgId = drq.getReqId();
        long timeOut = drq.getTimeOut();
        short type = drq.getqType();
        int dstType = drq.getDstType();
        String sDtaName = drq.getSdtaName();
        String sMchName = drq.getSmachnName();

        // Registration happens before queuing; every failure path below removes it again, so a
        // message that was never queued does not stay registered.
        TranMsgReg.addTranMsgInfo(drq);
        try {
        	//获取到本系统的时间
        	long putQueueBeginTime = System.currentTimeMillis();
        	// The enqueue time is stamped on the message itself; packDRQ later sends it as the
        	// last fixed field.
        	drq.setPutQueueBeginTime(putQueueBeginTime);
        	// Only requests are counted in ParalMsgReg, keyed by destination name, machine,
        	// parameter version, priority and destination type.
        	if(type==REQUEST){
        		try {
					//添加paralMessage
        			ParalMsgReg.addParal(dtaName, mchName, version, svcPrio, dstType);
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					// Error number 4 is stored on the message before the throw; the outer catch
					// below replaces the 12002 exception with 12003 but leaves drqErrNo unchanged.
					drq.setDrqErrNo(4);
					//12002:注册失败
	                throw new BaseException("12002",e);
				}
        	}
        	
            if (type == REQUEST) {
                // Requests are queued by id, priority and timeout in the destination group; if
                // initMsg never ran, msgManager is null here and the outer catch reports 12003.
                msgManager.getMsgGroup(dtaName).putRequest(msgId, svcPrio, timeOut, drq);
            } else if (type == RESPONSE) {
                msgManager.getMsgGroup(dtaName).putResponse(msgId, svcPrio, timeOut, drq);
            } else if (type == 3) {
                // Sessions carry no priority, unlike requests and responses.
                msgManager.getMsgGroup(dtaName).putSession(msgId, timeOut, drq);
            } else {
                // An unknown queue type is deregistered and rejected; the throw is caught below,
                // which deregisters once more and rethrows 12003.
                TranMsgReg.removeTranMsgInfo(msgId);
                //DRQ应用发送包,发送不成功12003
                throw new BaseException("12003");
            }
            return true;
        } catch (Exception e) {
            // Every failure, whether from registration, lookup or enqueue, is logged and collapsed
            // into one 12003 error after the TranMsgReg entry is removed.
            e.printStackTrace(BaseLog.getExpOut());
            TranMsgReg.removeTranMsgInfo(msgId);
            //DRQ应用发送包,发送不成功12003
            throw new BaseException("12003");
        }
    }

    /**
     * 初始化 msgManager.addGroup(dtaName)信息
     * 
     * @param dtaName
     * @return
     */
    public static boolean initMsg(String dtaName) {
        try {
            // The manager is created on first use, and every later call shares the same instance,
            // so groups added for different names live in one manager.
            if (msgManager == null) {
                IMessageManager msgManager = new MessageManager();

                DRQ.msgManager = msgManager;
            }
            // Adds the queue group for dtaName; a repeat call for an existing name reaches the
            // 10000 check below if addGroup reports it with that code.
            msgManager.addGroup(dtaName);
        } catch (BaseException e) {
            // A BaseException with code 10000 is ignored and the method still returns true; any
            // other code is logged and rethrown as 12003.
            if (Integer.parseInt(e.getErrorCode()) != 10000) {
                e.printStackTrace(BaseLog.getExpOut());
                //DRQ应用发送包,发送不成功12003
                throw new BaseException("12003");
            }
        } catch (Exception e) {
            // Any non-BaseException failure, such as a non-numeric error code in the parse above,
            // ends in 12003.
            e.printStackTrace(BaseLog.getExpOut());
            //DRQ应用发送包,发送不成功12003
            throw new BaseException("12003");
        }

        return true;
    }

    /**
     * 清除dtaName的消息队列
     * @param dtaName
     * @return false 失败 true 成功
     */
    public static boolean clearMsg(String dtaName) throws BaseException {
        try {
            // Clearing before any initMsg does nothing and still counts as success.
            if (msgManager != null) {
                // The true flag is passed to removeGroup together with the name.
                msgManager.removeGroup(dtaName, true);
            }
            return true;
        } catch (Exception e) {
            // Unlike the other operations, failures here are logged and reported as false rather
            // than thrown.
            e.printStackTrace(BaseLog.getExpOut());
            return false;
        }
    }

    /**
     * 返回MessageGroup对象
     * DRQ.getMsgGroup (String dtaName)
     * 获取dtaName 的消息队列
     * @param dtaName
     * @return
     */
    public static MessageGroup getMsgGroup(String dtaName) throws BaseException {
        // Gives direct access to the group, bypassing the TranMsgReg bookkeeping that getMsg and
        // putMsg do.
        return msgManager.getMsgGroup(dtaName);
    }

    /**
     * 发送数据返回调用是否成功数据到远端 DRQ.sendDataRemote(DrqMsgInfo drq)
     * @param drq 请求信息组装
     * @return true成功 false 失败
     * @throws BaseException 异常
     */
    private static boolean sendDataRemote(DrqMsgInfo drq) throws BaseException {
        // The initial timeout, ports and address are overwritten before use: host and port in
        // either branch below, filePort from machine parameters, and the timeout from the message.
        long DEF_TIMEOUT = 3000;
        int port = 8389;
        int filePort = 8390;
        String serverIP = "127.0.0.1";
        // Machine parameters come from the parameter pool for the message's parameter version, so
        // the sender and the pool must agree on that version.
        ParmPool parmPool = PoolOperate.getParmPoolByVersion(drq.getParVersion());
        ESAdmin admin = parmPool.getEsadmin();
        // The machine name SVCADDR means the destination was resolved by service addressing, and
        // the thread's DtaInfo holds the resolved address.
        if ("SVCADDR".equals(drq.getdMachnName())) {
            //从dtaInfo中获取真实的地址
            DtaInfo dtaInfo = DtaInfo.getInstance();
            ServiceAddress svcAddr = (ServiceAddress) dtaInfo.getSvcAddr();
            if (null == svcAddr) {
                // A missing resolved address is reported with code 10000 and the text carried in
                // the exception.
                throw new BaseException("10000", new Object[]{"寻址后的地址为空"});
            }
            //从寻址的地址中 获取得到地址信息和端口信息
            serverIP = svcAddr.getHostName();
            // The port is kept as a string in ServiceAddress and parsed here; a non-numeric value
            // throws NumberFormatException.
            port = Integer.parseInt(svcAddr.getPort());

        } else {//从机器参数中获取地址信息

            serverIP = admin.getMachParm(drq.getdMachnName()).getMchIP();
            port = Integer.parseInt(admin.getMachParm(drq.getdMachnName()).getMchSvrPort());

        }
        // The file port is always looked up by the destination machine name, including in the
        // SVCADDR case.
        filePort = Integer.parseInt(admin.getMachParm(drq.getdMachnName()).getMchFilePort());
        //发送附件的内容
        if (!StringTool.isNullOrEmpty(drq.getFileLst())) {//取得文件名称列表，分割文件列表

            // The file list is one string joined by plus signs; for example "a.txt+sub/b.txt"
            // gives two files, sent before the message so they are at the far side when the
            // message arrives.
            String[] fileList = StringTool.splitStr(drq.getFileLst(), "+");
            //发送文件
            if (!sendFile(fileList, serverIP, filePort)) {
                //12003 DRQ应用发送包,发送不成功
                throw new BaseException("12003");
            }
        }

        // The message timeout serves as the connect timeout and, in packDRQ, as the send and read
        // timeouts.
        DEF_TIMEOUT = drq.getTimeOut();
        NSockClt sockClt = null;
        try {
            sockClt = new NSockClt();

            // The long timeout is narrowed to int for the socket API.
            sockClt.connect(serverIP, port, (int) DEF_TIMEOUT);

            // A false result means the peer answered with status 2, 3 or 4, already stored in
            // drqErrNo; it is reported like any other failure as 12003.
            if (!packDRQ(sockClt, drq)) {
                //12003
                throw new BaseException("12003");
            }
        } catch (Exception ex) {
            ex.printStackTrace(BaseLog.getExpOut());
            //DRQ应用发送包,发送不成功12003
            throw new BaseException("12003");
        } finally {
            //关闭socket连接
            if (sockClt != null) {
                // The socket is closed on success and on failure; a close error also becomes
                // 12003.
                try {
                    sockClt.close();
                } catch (IOException e) {
                    //DRQ应用发送包,发送不成功12003
                    throw new BaseException("12003");
                }
            }
        }
        return true;
    }

    /**
     * 方法：DRQ.getDRQLen()
     * 说明：得到DRQ信息的长度
     * @return
     */
    public static int getDRQLen() {
        // Fixed body length of the header record; it equals the sum of the widths passed to
        // packItem in packDRQ: 548 for the leading fields, 2200 for ten stack slots of 220 each,
        // and 581 for the trailing fields. Changing any width in packDRQ requires changing this
        // value.
        return 3329;
    }

    /**
     * 调用方式：DRQ.packDRQ(NSockClt sockClt, DrqMsgInfo drq)
     * @param drq 请求信息组装
     * @param sockClt 套接字
     * @return false 返回失败 true 返回成功
     * @throws Exception 异常
     *   
     */
    private static boolean packDRQ(NSockClt sockClt, DrqMsgInfo drq) throws Exception {
        // Builds one fixed-width text record; field order and widths are the wire layout, so they
        // must not be reordered, and widths are tied to getDRQLen.
        StringBuffer strValue = new StringBuffer();

        strValue.append(DRQFormatOper.packItem(drq.getSvcName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getDsvcName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getDsvcFlag(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getFileLst(), "s", 129));
        strValue.append(DRQFormatOper.packItem(drq.getSdtaName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSmachnName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSinstId(), "d", 15));
        strValue.append(DRQFormatOper.packItem(drq.getdDtaName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getdMachnName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getReqId(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getqType(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getDrqErrNo(), "d", 15));
        strValue.append(DRQFormatOper.packItem(drq.getReqStat(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getStidx(), "d", 8));

        // Exactly ten stack slots are always written, so the record length never depends on how
        // many entries are set.
        for (int i = 0; i < 10; i++) {
            if (drq.getStack()[i] != null) {
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getResType(), "d", 8));
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getResDta(), "s", 51));
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getResMch(), "s", 51));
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getSvcName(), "s", 51));
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getReqId(), "s", 51));
                strValue.append(DRQFormatOper.packItem(drq.getStack()[i].getRsp(), "d", 8));
            }
            else {
                // An empty slot is padded with zeros and empty strings of the same widths, 8 + 4 ×
                // 51 + 8 = 220 characters like a filled slot.
                strValue.append(DRQFormatOper.packItem(0, "d", 8));
                strValue.append(DRQFormatOper.packItem("", "s", 51));
                strValue.append(DRQFormatOper.packItem("", "s", 51));
                strValue.append(DRQFormatOper.packItem("", "s", 51));
                strValue.append(DRQFormatOper.packItem("", "s", 51));
                strValue.append(DRQFormatOper.packItem(0, "d", 8));
            }
        }

        strValue.append(DRQFormatOper.packItem(drq.getSession(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSsDtaName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSsMachnName(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getsDtaSeq(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getsDtaDate(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSsvcBegtime(), "d", 15));
        strValue.append(DRQFormatOper.packItem(drq.getTranRegid(), "d", 15));
        strValue.append(DRQFormatOper.packItem(drq.getSvcPrio(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getCustPalIdx(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getSvcId(), "s", 51));
        strValue.append(DRQFormatOper.packItem(drq.getTimeOut(), "d", 15));
        strValue.append(DRQFormatOper.packItem(drq.getDepVersion(), "s", 20));
        strValue.append(DRQFormatOper.packItem(drq.getParVersion(), "s", 20));
        strValue.append(DRQFormatOper.packItem(drq.getAckFlag(), "d", 2));
        strValue.append(DRQFormatOper.packItem(drq.getSrcType(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getDstType(), "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getCpId(), "s", 23));
        strValue.append(DRQFormatOper.packItem(drq.getTransportFlag(), "d", 8));

        // Booleans go on the wire as the numbers 1 or 0 in an 8-wide numeric field.
        short sameMachineFlag = 1;
        if (!drq.isSameMachineFlag()) {
            sameMachineFlag = 0;
        }
        strValue.append(DRQFormatOper.packItem(sameMachineFlag, "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getExternalNodeName(), "s", 51));
        short netErrFlag = 1;
        if (!drq.isNetErrFlag()) {
            netErrFlag = 0;
        }
        strValue.append(DRQFormatOper.packItem(netErrFlag, "d", 8));
        strValue.append(DRQFormatOper.packItem(drq.getPutQueueBeginTime(), "d", 15));
        byte[] sdoBuf = drq.getSdoBuffer();
        // getSdoBuffer must not return null; the buffer's length is part of the declared total.
        int lenSDOBuf = sdoBuf.length;
        String verFlag = "00";

        // The declared total covers the version flag, the length field itself, the fixed body and
        // the SDO bytes; for example a 100-byte SDO buffer gives 2 + 8 + 3329 + 100 = 3439.
        int len = 2 + 8 + getDRQLen() + lenSDOBuf;
        String strLen = DRQFormatOper.packItem(len, "d", 8);
        // Wire header: two-character version flag "00", the 8-wide length, then the fixed body.
        String totalValue = verFlag + strLen + strValue;
        TransLog.getInstance().info("DRQ发送信息" + totalValue.getBytes().length + ":" + totalValue);

        // Header and SDO buffer go as two sends on the same connection; the peer reads them as one
        // message of the declared length.
        sockClt.send(totalValue.getBytes(), totalValue.getBytes().length, Integer.parseInt(drq.getTimeOut().toString()));

        //发送SDO buffer数据

        sockClt.send(sdoBuf, sdoBuf.length, Integer.parseInt(drq.getTimeOut().toString()));

        //接受数据

        byte[] read = new byte[8];

        // The reply is an 8-byte status field, trimmed before comparison.
        sockClt.read(read, Integer.parseInt(drq.getTimeOut().toString()));

        String value = new String(read).trim();

        // Replies 2, 3 and 4 are copied into drqErrNo and mean failure.
        if (value.equals("2")) {
            drq.setDrqErrNo(2);
            return false;
        } else if (value.equals("3")) {
            drq.setDrqErrNo(3);
            return false;
        } else if (value.equals("4")) {
            drq.setDrqErrNo(4);
            return false;
        } else {
            // Any other reply, including an empty one, counts as success.
            return true;
        }
    }

    /**
     * 调用方式：DRQ.sendFile(String[] fileList, String ip, int port)
     * @param fileList 文件列表
     * @param ip 服务IP
     * @param port 服务端口
     * @return false 失败 true 成功
     * @throws BaseException 异常
     *   
     */
    private static boolean sendFile(String[] fileList, String ip, int port) throws BaseException {
        // A null list counts as nothing to send.
        if (fileList == null) {
            return true;
        }

        boolean ret = false;
        for (int i = 0; i < fileList.length; i++) {
            // A new FSClient is made per file; each file path is relative to the local work
            // directory's file folder.
            FSClient client = new FSClient(ip, port);
            // 文件列表为相对本机文件目录(file/)的路径，对方平台文件服务器存入其文件目录下同一路径
            client.setSendPath(SysDef.WORK_DIR + "file" + SysDef.FILE_SP);
            ret = client.sendFile(fileList[i]);
            //返回失败直接返回
            if (ret == false) {
                // Stops at the first failed file; files already sent are not withdrawn.
                return ret;
            }
        }
        return true;
    }

    /**
     * 调用方式：DRQ.sendReqData(DrqMsgInfo drq)
     * @param drq 请求信息组装
     * @return true 成功 false 失败
     * @throws BaseException 异常
     *   
     */
    private static boolean sendReqData(DrqMsgInfo drq) throws BaseException {//请求发送

        // Fields set below are set on the object returned by objectClone, through the reassigned
        // local reference.
        drq = drq.objectClone();
        // The log step is the parent step number, then the current step number, then a dot, so the
        // receiver's log steps nest under this caller's.
        drq.setLogStep(DtaInfo.getInstance().getParentLogStepNo() + DtaInfo.getInstance().getLogStepNo() + ".");
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // Only a non-empty request sequence is copied, so an empty one leaves any value already in
        // the message.
        if (!StringTool.isNullOrEmpty(dtaInfo.getReqSeq())) {
            drq.setBusSeqNo(dtaInfo.getReqSeq());
        }

        // The same-machine flag picks the in-process queue; otherwise the message goes over the
        // network with its attached files.
        if (drq.isSameMachineFlag()) {//判断是否是网络发送
            if (!putMsg(drq)) {//走本机的发送
                return false;
            }
        } else {//网络发送

            if (!sendDataRemote(drq)) {
                return false;
            }

        }
        return true;
    }

    /**
     * 调用方式：DRQ.sendRspData(DrqMsgInfo drq)
     * @param drq 请求信息组装
     * @return false 返回失败 true 返回成功
     * @throws BaseException 异常
     *   
     */
    private static boolean sendRspData(DrqMsgInfo drq) throws BaseException {//应答发送

        // Responses skip the log-step and sequence stamping done for requests and are routed the
        // same way.
        drq = drq.objectClone();

        if (drq.isSameMachineFlag()) {//本机发送
            if (!putMsg(drq)) {
                return false;
            }
        } else {//网络发送
            if (!sendDataRemote(drq)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Test client that sends the same request ten times to a remote machine.
     */
    public static void main(String[] arg) {//client发送测试信息

        String dtaName = "BDF_D";
        String msgId = "reqId1";
        // false forces sendDataRemote, so the parameter and resource pools must be loaded first.
        boolean isSameMachineFlag = false;
        short type = DRQ.REQUEST;
        short svcPrio = 3;
        long timeOut = 3000;

        DrqMsgInfo drqSend = new DrqMsgInfo();

        drqSend.setdDtaName(dtaName);
        drqSend.setReqId(msgId);
        drqSend.setSameMachineFlag(isSameMachineFlag);
        drqSend.setTimeOut(timeOut);
        drqSend.setqType(type);
        drqSend.setSvcPrio(svcPrio);
        drqSend.setdMachnName("BISS");

        // Sample text whose bytes become the SDO buffer sent after the fixed header.
        String value = "\u7537\u6027\u4e0d\u8d85\u8fc760\u5468\u5c81\u3001\u5973\u6027\u4e0d\u8d85\u8fc755\u5468\u5c81\uff0c\u4e14\u662f\u516c\u53f8\u4e1a\u52a1\u9aa8\u5e72\uff0c\u5728\u672c\u5e02\u6709\u56fa\u5b9a\u4f4f\u6240\uff0c\u5177\u5907\u4e0b\u5217\u6761\u4ef6\u53ef\u7533\u8bf7\u5de5\u4f5c\u5c45\u4f4f\u8bc1\uff1a1\u3001\u5728\u7533\u62a5\u5355\u4f4d\u8fde\u7eed\u8058\u7528\u671f\u6ee16\u4e2a\u6708\u4ee5\u4e0a\uff1b2\u3001\u5177\u67092\u5e74\u4ee5\u4e0a\u5de5\u4f5c\u7ecf\u5386\uff1b3\u3001\u672c\u79d1\uff08\u542b\uff09\u4ee5\u4e0a\u5b66\u5386\u5e76\u53d6\u5f97\u5b66\u58eb\uff08\u542b\uff09\u4ee5\u4e0a\u5b66\u4f4d\u6216\u5927\u4e13\uff08\u542b\uff09\u4ee5\u4e0a\u5b66\u5386\u5e76\u5177\u6709\u4e2d\u7ea7\uff08\u542b\uff09\u4ee5\u4e0a\u4e13\u4e1a\u6280\u672f\u804c\u79f0\u7684\u4eba\u624d\uff1b4\u3001\u6240\u5b66\u4e13\u4e1a\u4e0e\u5de5\u4f5c\u5c97\u4f4d\u5e94\u201c\u5b66\u7528\u4e00\u81f4\uff0c\u4e13\u4e1a\u5bf9\u53e3\u201d\u30025\u3001\u4e2a\u7a0e\u4e0d\u4f4e\u4e8e100\u4e8c\u3001\u65b0\u529e\u300a\u5de5\u4f5c\u5c45\u4f4f\u8bc1\u300b\u6240\u9700\u6750\u65991\u3001\u4f01\u4e1a\u6cd5\u4eba\u8425\u4e1a\u6267\u7167\u6216\u4e8b\u4e1a\u5355\u4f4d\u6cd5\u4eba\u8bc1\u4e66\u3001\u6c11\u529e\u975e\u4f01\u4e1a\u5355\u4f4d\u767b\u8bb0\u8bc1\u4e66\uff08\u6cd5\u4eba\uff09\u3001\u793e\u4f1a\u56e2\u4f53\u6cd5\u4eba\u767b\u8bb0\u8bc1\u4e66\u3001\u5916\u56fd(\u5730\u533a)\u3001\u5916\u57e0\u5728\u4eac\u8bbe\u7acb\u7684\u975e\u6cd5\u4eba\u5206\u652f\u673a\u6784\u8425\u4e1a\u6267\u7167\u526f\u672c\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b2\u3001\u9ad8\u65b0\u6280\u672f\u4f01\u4e1a\u9700\u63d0\u4f9b\u9ad8\u65b0\u6280\u672f\u4f01\u4e1a\u8bc1\u4e66\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b3\u3001\u7533\u8bf7\u4eba\u5458\u5b66\u5386\u8bc1\u4e66\u3001\u5b66\u4f4d\u8bc1\u4e66\u3001\u804c\u79f0\u8bc1\u4e66\u548c\u6237\u53e3\u6240\u5728\u5730\u8eab\u4efd\u8bc1\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff08\u9644\u6ce8\uff1a\u5982\u5b66\u5386\u3001\u5b66\u4f4d\u5c5e\u6210\u4eba\u81ea\u8003\u3001\u4e13\u79d1\u5347\u672c\u79d1\u3001\u519b\u6821\u51fd\u6388\u83b7\u5f97\uff0c\u9700\u6559\u80b2\u90e8\u95e8\u505a\u51fa\u5b66\u5386\u3001\u5b66\u4f4d\u8ba4\u8bc1\u62a5\u544a\uff1b\u804c\u79f0\u8bc1\u4e66\u5c5e\u8003\u8bd5\u83b7\u5f97\uff0c\u9700\u63d0\u4f9b\u804c\u79f0\u8003\u8bd5\u5408\u683c\u4eba\u5458\u767b\u8bb0\u8868\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u5c5e\u5355\u4f4d\u8bc4\u5ba1\u83b7\u5f97\uff0c\u9700\u63d0\u4f9b\u5355\u4f4d\u804c\u79f0\u8bc4\u5ba1\u8868\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff09\uff1b4\u3001\u5728\u4eac\u56fa\u5b9a\u4f4f\u6240\u8bc1\u660e:\u2460\u81ea\u6709\u4f4f\u623f\u7684\uff0c\u63d0\u4f9b\u623f\u4ea7\u8bc1\u6216\u8d2d\u623f\u5408\u540c\u53ca\u8d2d\u623f\u53d1\u7968\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u2461\u79df\u8d41\u623f\u5c4b\u7684\uff0c\u63d0\u4f9b\u8857\u9053\u6d41\u52a8\u4eba\u5458\u548c\u51fa\u79df\u623f\u5c4b\u7ba1\u7406\u529e\u516c\u5ba4\u51fa\u5177\u7684\u51c6\u8bb8\u623f\u5c4b\u51fa\u79df\u7684\u623f\u5c4b\u51fa\u79df\u5907\u6848\u767b\u8bb0\u8868\uff08\u5317\u4eac\u5e02\u5efa\u59d4\u7f51\u7ad9\u4e0b\u8f7d\u7a7a\u8868\uff09\uff1b\u2462\u79df\u8d41\u516c\u623f\u7684\uff0c\u7531\u623f\u5c4b\u4ea7\u6743\u5355\u4f4d\u51fa\u5177\u79df\u4f4f\u5173\u7cfb\u8bc1\u660e\uff1b\u2463\u501f\u4f4f\u4eb2\u53cb\u4f4f\u623f(\u79c1\u623f)\u7684\uff0c\u7531\u5c45\u59d4\u4f1a\u51fa\u5177\u76f8\u5173\u8bc1\u660e\uff08\u9700\u8bc1\u660e\u623f\u4e3b\u59d3\u540d\u3001\u623f\u4e3b\u4e0e\u501f\u4f4f\u4eba\u7684\u5173\u7cfb\uff09\u548c\u623f\u4ea7\u8bc1\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u201d\u5904\u586b\u5199\u7ecf\u529e\u4eba\u59d3\u540d\u3001\u610f\u89c1\uff0c\u52a0\u76d6\u5355\u4f4d\u516c\u7ae0\uff09\uff1b12\u3001\u7533\u8bf7\u4eba\u5458\u7684\u914d\u5076\u548c\u5b50\u5973\u968f\u5f80\u9700\u63d0\u4f9b\uff1a\u2460\u914d\u5076\u6237\u53e3\u6240\u5728\u5730\u8eab\u4efd\u8bc1\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u2461\u914d\u5076\u5728\u4eac\u5de5\u4f5c\u5355\u4f4d\u7684\u8058\u7528\u5408\u540c\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u2462\u7ed3\u5a5a\u8bc1\u3001\u72ec\u751f\u5b50\u5973\u8bc1\u3001\u5b50\u5973\u6237\u53e3\u9875\uff08\u82e5\u4e24\u4e2a\u5b50\u5973\u7684\u987b\u63d0\u4f9b\u300a\u4e8c\u80ce\u51c6\u751f\u8bc1\u300b\u3001\u300a\u51fa\u751f\u533b\u5b66\u8bc1\u660e\u300b\u548c\u6237\u53e3\u6240\u5728\u5730\u7701\u8ba1\u5212\u751f\u80b2\u6761\u4f8b\uff0c\u82e5\u53cc\u80de\u80ce\u3001\u591a\u80de\u80ce\u987b\u63d0\u4f9b\u300a\u51fa\u751f\u533b\u5b66\u8bc1\u660e\u300b\uff09\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff1b\u2463\u5982\u968f\u5f80\u5b50\u5973\u8d85\u8fc716\u5468\u5c81\u7684\uff08\u9ad8\u4e2d\uff08\u542b\uff09\u4ee5\u4e0b\uff09\uff0c\u987b\u5b66\u6821\u6559\u52a1\u90e8\u95e8\u51fa\u5177\u5728\u6821\u8bc1\u660e\uff1b13\u3001\u82e5\u529e\u8bc1\u4eba\u5458\u4e3a\u7537\u65b9\uff0c\u9700\u589e\u52a0\u5b50\u5973\u4e00\u540c\u968f\u5f80\u7684\uff0c\u5fc5\u987b\u548c\u914d\u5076\u4e00\u540c\u968f\u5f80\uff0c\u5373\uff1a\u5b50\u5973\u5fc5\u987b\u968f\u6bcd\uff1b\u5982\u7537\u65b9\u79bb\u5f02\uff0c\u5b50\u5973\u5224\u51b3\u7ed9\u7537\u65b9\uff0c\u9700\u51fa\u5177\u76f8\u5173\u90e8\u95e8\u7684\u79bb\u5a5a\u534f\u8bae\u3001\u5b50\u5973\u5224\u51b3\u4e66\u539f\u4ef6\u53ca\u590d\u5370\u4ef6\uff0c\u65b9\u53ef\u968f\u5f80\uff1b14\u3001\u5176\u4ed6\u76f8\u5173\u6750\u6599\u3002";

        drqSend.setSdoBuffer(value.getBytes());

        //初始化资源池
        PoolManager.getInstance().preLoadParmPool(SysDef.WORK_DIR);
        // Pools are preloaded from the work directory and then activated; sendDataRemote looks up
        // machine parameters by the version taken from LocalInfo below.
        PoolManager.getInstance().preLoadResPool(SysDef.WORK_DIR);
        PoolManager.getInstance().operParmPool();
        PoolManager.getInstance().operResPool();

        // Marks the local machine and copies the current resource and parameter versions into the
        // message, so the remote path looks up the right parameter pool.
        LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
        localInfo.setLocMchName("BISS");
        localInfo.setLocMchStat(1);
        drqSend.setDepVersion(localInfo.getCurResNewVer());
        drqSend.setParVersion(localInfo.getCurParNewVer());
        for (int i = 0; i < 10; i++) {
            long begin = System.currentTimeMillis();
            // sendData returns true or throws, so a failed send ends the loop through an
            // exception.
            if (!sendData(drqSend, type)) {
                return;
            }
            long end = System.currentTimeMillis();
        }
    }
}
