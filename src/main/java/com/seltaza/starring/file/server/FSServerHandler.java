/*
 * Serves one client connection of a file transfer server on its own thread. It reads a fixed-size
 * header from the socket and takes one of three paths: it answers a header-only handshake,
 * receives a file as chunks written at the given offsets, or serves a file as chunks read at the
 * requested offsets. A received file may be decompressed, decrypted and checked against a
 * signature; a served file may be encrypted, compressed and signed before sending. When config
 * "fs.isInfoPub" is "yes", transfer progress is kept in a shared map keyed by task number. The
 * count, file and raf fields carry state from the first chunk through the chunk loop, and run's
 * finally block releases them together with the socket.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.DataParamREC;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.file.util.ISignImpl;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.util.compress.ICompress;
import com.seltaza.starring.util.compress.ZCompress;
import com.seltaza.starring.util.encrypt.DesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds state for a single connection, so each instance serves one socket; run is meant to be
 * called once after construction, because its finally block releases the socket and all streams.
 */
public class FSServerHandler implements Runnable {

    /** 套接字 */
    private Socket socket = null;

    /** 字节输入流对象 */
    private InputStream ints = null;

    /** 字节输出流对象 */
    private OutputStream outs = null;

    /** 输入字符数组缓冲 */
    private BufferedInputStream bufInputStream = null;

    /** 输出字符数组缓冲 */
    private BufferedOutputStream bufOutputStream = null;

    /** 文件句柄 */
    private File file = null;

    /** 随机文件操作流 */
    private RandomAccessFile raf = null;

    /** 一次传输的块大小 */
    private final int BUFFER_SIZE = 2048;

    /** 文件工具类 */
    private FileUtil fu = null;

    /** 文件传输日志对象 */
    private FileLog log = new FileLog();

    /** 文件传输信息 */
    public ConcurrentHashMap<String, FileInfoBean> infoMap = null;

    /** 文件传输成功字节数 */
    private long count = 0;

    /** 日期格式化 */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 构造函数 初始化socket、输入、输出流
     * 
     * @param sck
     *            Socket
     * @param sendPath
     *            String
     * @param recvPath
     *            String
     * @throws BaseException
     */
    public FSServerHandler(Socket sck, String sendPath, String recvPath, ConcurrentHashMap<String, FileInfoBean> infoMap)
            throws BaseException {
        // A closed socket is rejected before any stream is taken from it.
        if (sck == null || sck.isClosed()) {
            throw new BaseException("10000", new Object[] { "Socket为空或者已经关闭" });
        }
        this.socket = sck;
        this.infoMap = infoMap;
        this.fu = new FileUtil();

        // A null or empty path leaves FileUtil's default directory in place; "".equals(null) is
        // false, so the null check after it still prevents a null path from being set.
        if (!"".equals(sendPath) && null != sendPath) {
            this.fu.setSendPath(sendPath);
        }
        if (!"".equals(recvPath) && null != recvPath) {
            this.fu.setRecvPath(recvPath);
        }
        // Called after both paths are set, so the directories are created for the final send and
        // receive paths.
        this.fu.createDir();

        // All later reads and writes go through the buffered wrappers; the raw streams are kept
        // only so they can be released in run.
        try {
            ints = socket.getInputStream();
            bufInputStream = new BufferedInputStream(ints);

            outs = socket.getOutputStream();
            bufOutputStream = new BufferedOutputStream(outs);
        } catch (Exception e) {
            throw new BaseException("10000", new Object[] { "初始化类FSClientHandler失败" });
        }

    }

    /**
     * 线程执行内容 1、接收发送文件请求（R）或者提取文件请求（S） 2、发送文件处理或者相应请求动作 3、文件数据发送或接收
     */
    public void run() {
        // The thread id serves only as a tag in the log lines.
        Long sckId = Thread.currentThread().getId();
        boolean success = true;

        Date now = new Date();
        // The millisecond timestamp taken here is the start point for the elapsed time logged in
        // finally.
        Long time = now.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        String reqTime = sdf.format(now);
        try {
            now = sdf.parse(reqTime);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 服务器收到客户端请求时间为：" + reqTime);
        try {
            // The first header decides the whole path of this connection.
            byte[] inByte = fu.readHead(bufInputStream);
            DataParamREC data = fu.buildRecDataParam(inByte);
            char type = data.getType();
            log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 获得处理标识类型为：" + type);

            long len = data.getDataLen();

            // A header with no data length is a handshake that only creates or checks the file. A
            // positive length means a first data chunk is attached for a receive, or a first read
            // is requested for a send.
            if (len <= 0) {
                processHeader(data);
            } else {
                String ip = socket.getInetAddress().getHostAddress();
                int port = socket.getPort();
                if (FileKeyWords.TYPE_RECEIVE == type) {
                    log.writeFileLog(FileLog.SERVER, FileLog.RECV, "线程ID[" + sckId + "] 服务器收到客户端[" + ip + ":" + port
                            + "]发送文件请求。。。。。");
                    processRequest(data);
                } else if (FileKeyWords.TYPE_SEND == type) {
                    log.writeFileLog(FileLog.SERVER, FileLog.SEND, "线程ID[" + sckId + "] 服务器收到客户端[" + ip + ":" + port
                            + "]提取文件请求。。。。。");
                    processResponse(data);
                } else {
                    success = false;
                    log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 未知的命令类型(既不是发送请求，也不是提取请求)");
                    // An unknown type still gets a reply with zero lengths, so the client receives
                    // an answer before the socket is closed.
                    sendResponse(FileKeyWords.FILE_UNDEFINED, 0, 0);
                }
            }
        } catch (Exception e) {
            // Every exception only marks failure and is logged; no error reply is written, and the
            // client sees the connection close in finally.
            success = false;
            e.printStackTrace(BaseLog.getExpOut());
            log.writeFileLog(FileLog.SERVER, 3, "文件传输服务发生异常:[" + e.getClass().getSimpleName() + "] ["
                    + e.getMessage() + "]");
        } finally {
            Date end = new Date();
            SimpleDateFormat sdfEnd = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            Long newTime = end.getTime();
            String endTime = sdfEnd.format(end);
            try {
                end = sdfEnd.parse(endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Elapsed time comes from the raw millisecond values: a start of 1000 and an end of
            // 1350 log 350 ms.
            long diff = newTime - time;
            log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 处理时间为：" + diff + "毫秒");
            if (success)
                log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 处理成功");
            else
                log.writeFileLog(FileLog.SERVER, 3, "线程ID[" + sckId + "] 处理失败");
            // Runs on every path, so raf, file and the socket are released whether processing
            // returned, answered early or threw.
            fu.releaseRes(bufInputStream, bufOutputStream, ints, outs, raf, file, socket);
            log.writeLogToFile();
            // Error registration info is cleared after each request.
            BaseException.clearErrRegInfo();
        }

    }

    /**
     * 处理头数据 1、接收文件请求，则创建文件，返回文件是否创建成功 2、提取文件请求，若文件不为空，则返回能否创建成功 （成功则为文件句柄，否则为null）
     * 
     * @param data
     *            DataParamREC 头数据对象
     * @throws Exception
     */
    public void processHeader(DataParamREC data) throws Exception {
        // The file name is checked before FileUtil creates or opens anything under it.
        char type = data.getType();
        String fileName = data.getFileName();
        long fileLength = data.getFileLen();
        checkFileName(fileName);

        if (FileKeyWords.TYPE_RECEIVE == type) {
            log.writeFileLog(FileLog.SERVER, FileLog.RECV, "服务器收到客户端发送文件请求......");
            // For a receive, the file is created using the length the client declared; a null
            // result is reported as CREATE_FILE_FAIL.
            file = fu.creatReciveFile(fileName, fileLength);
            if (null == file) {
                sendResponse(FileKeyWords.CREATE_FILE_FAIL, 0, 0);
            } else {
                sendResponse(FileKeyWords.OK, 0, 0);
            }
        } else if (FileKeyWords.TYPE_SEND == type) {
            log.writeFileLog(FileLog.SERVER, FileLog.SEND, "服务器收到客户端提取文件请求......");
            // For a send, the reply carries file.length() in the file-length field. A type that is
            // neither receive nor send gets no reply here.
            file = fu.creatSendFile(fileName);
            if (null == file) {
                sendResponse(FileKeyWords.FILE_NOT_EXITS, 0, 0);
            } else {
                sendResponse(FileKeyWords.OK, file.length(), 0);
            }
        }
    }

    /**
     * 处理接收文件请求数据 1、读取文件偏移、读取数据 2、返回服务器以读数据长度 3、进行文件信息写入
     * 
     * @param data
     *            DataParamREC 从客户端传过来的数据
     * @throws Exception
     */
    public void processRequest(DataParamREC data) throws Exception {
        // Handles the first chunk of an upload, then loops over the following headers until the
        // declared length has arrived, then post-processes the file.
        String fileName = data.getFileName();
        long fileLength = data.getFileLen();
        long fileOffset = data.getFileOffset();
        long dataLen = data.getDataLen();
        checkFileName(fileName);

        file = fu.makeFile(fileName, true);
        raf = new RandomAccessFile(file, "rw");
        // Offset 0 marks a fresh upload, so any old contents are truncated. A nonzero offset keeps
        // the existing bytes, and this chunk overwrites from that position.
        if (fileOffset == 0) {
            raf.setLength(0);
        }

        raf.seek(fileOffset);

        // The chunk length is narrowed to int, so one chunk must fit in an int and in a single
        // byte array.
        int byteLenInt = Long.valueOf(dataLen).intValue();
        byte[] pBuffer = new byte[byteLenInt];
        // A short read means the stream ended mid-chunk. This check runs before the try below, so
        // the SocketException goes straight to run without a status update.
        if (fu.fsReadBytes(bufInputStream, pBuffer, byteLenInt) < byteLenInt) {
            throw new SocketException("Incomplete file data");
        }
        Long sckId = Thread.currentThread().getId();
        log.writeFileLog(FileLog.SERVER, FileLog.RECV, "线程ID[" + sckId + "] 开始接收客户端发送的文件......" + fileName);
        log.writeFileLog(FileLog.SERVER, FileLog.RECV, "线程ID[" + sckId + "] " + file.getAbsolutePath());
        raf.write(pBuffer, 0, byteLenInt);
        // count starts at the offset, so it tracks an absolute position that is compared with
        // fileLength. Resuming at 4096 with a 2048-byte chunk gives 6144.
        count = fileOffset;
        count += byteLenInt;

        // 返回服务器已读数据长度
        sendResponse(FileKeyWords.OK, fileLength, dataLen);
        // 文件信息

        FileInfoBean info = null;
        // Progress is only published when the config value is "yes"; otherwise info stays null and
        // every progress update below is skipped.
        if ("yes".equalsIgnoreCase(FileServerManager.configMap.get("fs.isInfoPub"))) {
            // 获得文件信息对象
            info = infoMap.get(data.getTaskNo());
            // An existing entry for the task number is reused, so a resumed upload updates the
            // same bean.
            if (info == null) {
                info = new FileInfoBean();
                infoMap.put(data.getTaskNo(), info);
            }
            info.setTaskNo(data.getTaskNo());
            info.setOperType("R");
            // When the compress flag or the encrypt flag is '1', the name must contain
            // ".seltaza.Z" or ".seltaza.key", because substring is cut at the first occurrence of
            // that suffix. For example, "a.txt.seltaza.key.seltaza.Z" is recorded as "a.txt".
            String realFile = fileName;
            if (data.getIscompress() == '1')
                realFile = realFile.substring(0, realFile.indexOf(".seltaza.Z"));
            if (data.getIspwd() == '1')
                realFile = realFile.substring(0, realFile.indexOf(".seltaza.key"));
            info.setFileName(realFile);
            info.setIsCompress(data.getIscompress() + "");
            info.setIsContinue(data.getIscontinue() + "");
            info.setIsPwd(data.getIspwd() + "");
            info.setIsSign(data.getIssign() + "");
            info.setIsSpeedLimit(data.getIsspeedlimit() + "");
            info.setTotalSize(fileLength + "");
            info.setStatus("0");
            // The server's local address and port are recorded as the endpoint, and the peer's
            // address is recorded as the client IP.
            info.setIpAddress(socket.getLocalAddress().getHostAddress());
            info.setPort(String.valueOf(socket.getLocalPort()));
            info.setCliIp(socket.getInetAddress().getHostAddress());
        }

        try {
            // Progress is updated before the length check, so the final size is recorded. Each
            // further chunk arrives as a new header followed by its data, and handRequest
            // processes it.
            while (true) {
                if (info != null) {
                    // 判断是否启动异步发布文件信息
                    info.setCompleteSize(count + "");
                    info.setOperTime(sdf.format(new Date()));
                    if (infoMap.get(data.getTaskNo()) == null)
                        infoMap.put(data.getTaskNo(), info);
                }
                if (count == fileLength) {
                    break;
                }
                byte[] inByte = fu.readHead(bufInputStream);
                handRequest(inByte, raf);
            }
            log.writeFileLog(FileLog.SERVER, FileLog.RECV, "线程ID[" + sckId + "] 接收文件完毕... 总共接收数据为:" + count
                    + " 文件长度为:" + fileLength);
            // Post-processing undoes the sender's steps in reverse order: decompress, then
            // decrypt, then check the signature on the plain file. "a.txt.seltaza.key.seltaza.Z"
            // becomes "a.txt.seltaza.key" and then "a.txt".
            if (data.getIscompress() == '1') {
                fileName = deCompressFile(fileName);
                // file is repointed at the decompressed output, because decryptPwd reads whatever
                // file holds.
                file = fu.makeFile(fileName, true);
            }
            if (data.getIspwd() == '1') {
                // decryptPwd does not return the new name, so the ".seltaza.key" suffix is
                // stripped separately in the signature branch below.
                decryptPwd(fileName);
            }
            if (data.getIssign() == '1') {
                // 根据签名标识判断是否需要做签名校验
                if (data.getIspwd() == '1') {
                    // 根据密码标记是否需要去掉密码文件名的后缀
                    fileName = fileName.substring(0, fileName.indexOf(".seltaza.key"));
                    file = fu.makeFile(fileName, true);
                }
                // The client's signature must equal the one computed over the final file; a null
                // signature from the client counts as a mismatch.
                String sourceSign = data.getFileSign();
                String reseiveSign = new ISignImpl().sign(file);
                if (sourceSign != null && sourceSign.equals(reseiveSign)) {
                    log.writeFileLog(FileLog.SERVER, FileLog.RECV, "文件[" + fileName + "]签名正确，接收成功!");
                    if (info != null) {
                        info.setStatus("1");
                        // 判断是否启动异步发布文件信息
                        if (infoMap.get(data.getTaskNo()) == null)
                            infoMap.put(data.getTaskNo(), info);
                    }
                } else {
                    if (info != null) {
                        info.setStatus("2");
                        // 判断是否启动异步发布文件信息
                        if (infoMap.get(data.getTaskNo()) == null)
                            infoMap.put(data.getTaskNo(), info);
                    }
                    // On a mismatch, status "2" is set and a plain Exception is thrown. The
                    // SocketException handler below does not catch it, so run records the failure.
                    throw new Exception("接收文件[" + fileName + "]错误，签名不符！");
                }
            } else {
                if (info != null) {
                    info.setStatus("1");
                    // 判断是否启动异步发布文件信息
                    if (infoMap.get(data.getTaskNo()) == null)
                        infoMap.put(data.getTaskNo(), info);
                }
            }
        } catch (SocketException e) {
            // Only a SocketException sets status "2" here; other exception types leave the task
            // status unchanged.
            if (info != null) {
                info.setStatus("2");
            }
            e.printStackTrace(BaseLog.getExpOut());
            throw e;
        }
    }

    /**
     * 解密文件
     * 
     * @param pwdFileName
     */
    private void decryptPwd(String pwdFileName) {
        // raf is closed and nulled so the whole file can be read and deleted, and so run does not
        // close it a second time.
        if (raf != null) {
            try {
                raf.close();
                raf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A name without the ".seltaza.key" suffix leaves the file as it is, without an error.
        if (pwdFileName.endsWith(".seltaza.key")) {
            String unPwdFileName = pwdFileName.substring(0,
                    pwdFileName.indexOf(".seltaza.key"));
            log.writeFileLog(FileLog.SERVER, FileLog.RECV, "解密后文件名为:" + unPwdFileName);
            /** 密码工具类 */
            byte[] key3Des = new DesUtil().getKey(FileKeyWords.keyPath);
            try {
                byte[] bf = fu.readFileBuf(file);
                byte[] unbf = new DesUtil().decryptMode(key3Des, bf);
                // The decrypted bytes go to the same path cut at the last ".seltaza.key".
                fu.writeFileBuf(
                        file.getPath().substring(0, file.getPath().lastIndexOf(".seltaza.key")),
                        unbf, 0, unbf.length);
                // The encrypted file is removed only after the decrypted copy is written; the
                // delete result is only logged.
                boolean result = file.delete();
                log.writeFileLog(FileLog.SERVER, FileLog.RECV, "-----是否成功清楚加密文件-----" + result);
            } catch (Exception e) {
                // Any failure in reading, decrypting or writing is wrapped in BaseException 10000
                // with the key path and the file name.
                throw new BaseException("10000", new Object[] { "按["
                        + FileKeyWords.keyPath + "]解密文件[" + pwdFileName + "]失败["
                        + e.getMessage() });
            }
        }

    }

    /**
     * 解压文件方法 输入为压缩文件名，返回值为解压的文件名
     * 
     * @param comprFileName
     */
    private String deCompressFile(String comprFileName) {
        // raf is closed and nulled for the same reasons as in decryptPwd, before the compressed
        // file is read and deleted.
        if (raf != null) {
            try {
                raf.close();
                raf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the name without ".seltaza.Z"; a name lacking that suffix reaches the
        // BaseException 10000 thrown at the end.
        if (comprFileName.endsWith(".seltaza.Z")) {
            String unComprFileName = comprFileName.substring(0,
                    comprFileName.indexOf(".seltaza.Z"));
            log.writeFileLog(FileLog.SERVER, FileLog.RECV, "解压后文件名为:" + unComprFileName);
            String filePath = file.getPath().substring(0,
                    file.getPath().lastIndexOf(".seltaza.Z"));
            // 工具压缩类
            ICompress compress = new ZCompress();
            // Decompresses to the same path minus the suffix. Failure raises 10406; on success the
            // compressed file is deleted.
            if (!compress.deCompressFile(file.getAbsolutePath(), filePath)) {
                throw new BaseException("10406", new Object[] {
                        compress.getClass(), comprFileName });
            } else {
                boolean result = file.delete();
                log.writeFileLog(FileLog.SERVER, FileLog.RECV, "----是否成功清除压缩文件-----" + result);
                return unComprFileName;
            }
        }
        throw new BaseException("10000", new Object[] { "压缩文件["
                + comprFileName + "]格式有误，文件后缀应为[" + ".seltaza.Z" });
    }

    /**
     * 收到客户端请求后处理接收文件 写入文件相应位置
     * 
     * @param inByte
     *            byte[] 头信息
     * @param rf
     *            RandomAccessFile
     * @throws Exception
     */
    public void handRequest(byte[] inByte, RandomAccessFile rf) throws Exception {

        // Each follow-up header is parsed the same way as the first. Its own offset decides where
        // the data is written, while count only adds up chunk lengths.
        DataParamREC data = fu.buildRecDataParam(inByte);

        long fileLength = data.getFileLen();
        long fileOffset = data.getFileOffset();
        long dataLen = data.getDataLen();

        // 从文件指定位置开始写
        rf.seek(fileOffset);

        // As with the first chunk, the length must fit an int, and a short read becomes a
        // SocketException.
        int byteLenInt = Long.valueOf(dataLen).intValue();
        byte[] pBuffer = new byte[byteLenInt];
        if (fu.fsReadBytes(bufInputStream, pBuffer, byteLenInt) < byteLenInt) {
            throw new SocketException("Incomplete file data");
        }
        rf.write(pBuffer, 0, byteLenInt);

        count += byteLenInt;
        // Each chunk is acknowledged by echoing the declared file length and this chunk's length.
        sendResponse(FileKeyWords.OK, fileLength, dataLen);

    }

    /**
     * 处理提取文件请求 1、判断文件是否存在 2、按请求的偏移和长度传输文件数据
     * 
     * @param data
     *            DataParamREC
     * @throws Exception
     */
    public void processResponse(DataParamREC data) throws Exception {
        // 初始化文件名称及初始化对象
        String fileName = data.getFileName();
        // The name is checked before any derived name is built from it.
        checkFileName(fileName);
        String realFile = fileName;
        long fileOffset = data.getFileOffset();
        long dataLen = data.getDataLen();
        Long sckId = Thread.currentThread().getId();
        log.writeFileLog(FileLog.SERVER, FileLog.SEND, "线程ID[" + sckId + "] 发送文件名为：" + fileName);
        // 判断是否使用压缩技术 实例化文件名称及当前对象（压缩后文件）
        if (data.getIscompress() == '1') {
            fileName = fileName.substring(0, fileName.indexOf(".seltaza.Z"));
            realFile = fileName;
        }
        
        // 判断是否需要验签 实例化文件名称及当前对象（签名后文件）
        String fileSign = "00000000000000000000000000000000";
        // A signature is computed over the plain file, without the ".seltaza.key" suffix, when
        // resume or signing is requested. Otherwise the 32 zeros above are sent, and sendResponse
        // copies them because their length is 32. getFileSign throws 10301 if the plain file is
        // missing.
        if (data.getIscontinue() == '1' || data.getIssign() == '1') {
            String unSignFileName = fileName;
            if (data.getIspwd() == '1') {
                unSignFileName = unSignFileName.substring(0, fileName
                        .indexOf(".seltaza.key"));
                realFile = unSignFileName;
            }
            fileSign = getFileSign(unSignFileName);
        }
        // 判断是否接着传输 如是则进行下一步
        if (data.getIscontinue() == '1') {
            // Resume without rebuild costs an extra round trip: OK with the signature goes first,
            // and the next header supplies the offset and length. data is replaced by that header,
            // so the flag checks below read the new header's flags.
            if (data.getIsrebuild() == '2') { // 文件存在，并且无需重建时处理方式，重建时执行默认的处理方式
                // 文件已存在且续传标识为‘1’，不丢弃已存在的文件
                sendResponse(FileKeyWords.OK, 0, 0, fileSign);
                byte[] inByte = fu.readHead(bufInputStream);
                data = fu.buildRecDataParam(inByte);
                fileOffset = data.getFileOffset();
                dataLen = data.getDataLen();
            }
        }

        file = fu.makeFile(fileName, false);

        // 判断是否需要密码密钥
        if (data.getIspwd() == '1') {
            // Rebuild flag '1' discards an existing encrypted file so that it is generated again;
            // otherwise an existing encrypted file is reused as it is.
            if (file.exists() && data.getIsrebuild() == '1') {
                file.delete();
            }
            //已存在加密文件则不处理
            if (!file.exists()) {
                // With the encrypt flag set, only names ending in ".seltaza.key" can be generated;
                // any other name is answered with FILE_NOT_EXITS.
                if (!fileName.endsWith(".seltaza.key")) {
                    // 未按照要求修改的已加密文件名
                    sendResponse(FileKeyWords.FILE_NOT_EXITS, 0, 0);
                    return;
                }
                // 生成加密文件
                realFile = fileName.substring(0, fileName.indexOf(".seltaza.key"));
                // creatPwdFile encrypts the plain file beside it into the path held by file.
                creatPwdFile(fileName);
            }
            
        }

        // 判断是否使用压缩技术
        if (data.getIscompress() == '1') {
            // The compressed name adds ".seltaza.Z" to the current name, which may already end in
            // ".seltaza.key". createCompressFile compresses the current file, and file then points
            // at the compressed copy, so lengths and reads use compressed bytes.
            fileName = fileName + ".seltaza.Z";
            File compFile = fu.makeFile(fileName, false);
            // 是否传输时重建
            if (compFile.exists() && data.getIsrebuild() == '1') {
                compFile.delete();
            }
            // 文件不存在
            if (!compFile.exists()) {
                createCompressFile(fileName);
            }
            file = compFile;
        }

        // 判断文件是否存在
        if (!file.exists()) {
            sendResponse(FileKeyWords.FILE_NOT_EXITS, 0, 0);
            return;
        }

        // 初始化随机流对象，打开本地要传输文件
        raf = new RandomAccessFile(file, "r");
        // The first chunk is read at the offset requested by the latest header.
        raf.seek(fileOffset);

        int byteLenInt = Long.valueOf(dataLen).intValue();
        TrcLog.log("debug.log", "读取文件长度-----" + byteLenInt, new Object[] {});
        byte[] pBuffer = new byte[byteLenInt];
        // Near the end of the file, read may return fewer bytes than requested; -1 at or past the
        // end becomes 0, so the reply announces zero bytes.
        int res = raf.read(pBuffer);
        if (res == -1) {
            res = 0;
        }
        TrcLog.log("debug.log", "实际文件长度-----" + res, new Object[] {});

        // 向客户端响应头信息
        sendResponse(FileKeyWords.OK, file.length(), res, fileSign);
        TrcLog.log("debug.log", pBuffer.length + "-----" + res, new Object[] {});
        // The reply header is written first and its data right after, and both are flushed
        // together.
        bufOutputStream.write(pBuffer, 0, res);
        // count holds only the bytes sent, and the start offset is added separately below. With
        // offset 0, a 5000-byte file and 2048-byte chunks, the chunks are 2048, 2048 and 904, and
        // the loop stops at 5000.
        count += res;
        bufOutputStream.flush();
        FileInfoBean info = null;
        if ("yes".equalsIgnoreCase(FileServerManager.configMap.get("fs.isInfoPub"))) {
            // 获得文件信息对象
            info = infoMap.get(data.getTaskNo());
            if (info == null) {
                info = new FileInfoBean();
                infoMap.put(data.getTaskNo(), info);
            }
            info.setTaskNo(data.getTaskNo());
            info.setOperType("S");
            info.setFileName(realFile);
            info.setIsCompress(data.getIscompress() + "");
            info.setIsContinue(data.getIscontinue() + "");
            info.setIsPwd(data.getIspwd() + "");
            info.setIsSign(data.getIssign() + "");
            info.setIsSpeedLimit(data.getIsspeedlimit() + "");
            // The total size comes from the request header's file length, not from the local file.
            info.setTotalSize(data.getFileLen() + "");
            info.setStatus("0");
        }
        try {
            while (true) {
                if (info != null) {
                    // 判断是否启动异步发布文件信息
                    info.setCompleteSize(count + fileOffset + "");
                    info.setOperTime(sdf.format(new Date()));
                    if (infoMap.get(data.getTaskNo()) == null)
                        infoMap.put(data.getTaskNo(), info);
                }
                // Stops once the start offset plus the bytes sent equals the local file length.
                // Each further request header is served by handResponse.
                if ((count + fileOffset) == file.length()) {
                    break;
                }
                byte[] inByte = fu.readHead(bufInputStream);
                handResponse(inByte, raf, fileSign);
            }
            log.writeFileLog(FileLog.SERVER, FileLog.SEND, "线程ID[" + sckId + "] 发送文件完毕...共发送数据:" + count
                    + " 文件长度为:" + file.length());
            // 等客户端读完最后一块并关闭连接(按流读取的客户端在连接关闭时丢弃未读的数据)
            processRemain(bufInputStream);
            // Status "1" is set only after processRemain returns, that is, after the client has
            // closed its side.
            if (info != null) {
                // 判断是否启动异步发布文件信息
                info.setStatus("1");
                if (infoMap.get(data.getTaskNo()) == null)
                    infoMap.put(data.getTaskNo(), info);
            }
            // raf is closed before the temporary files are deleted.
            if (raf != null) {
                raf.close();
                raf = null;
            }
            // The compressed copy is deleted and file moves back to the name before compression.
            // If encryption was used, that name is the ".seltaza.key" file, which the next step
            // deletes, so only the plain original stays.
            if (data.getIscompress() == '1') {
                file.delete();
                file = fu.makeFile(fileName.substring(0, fileName
                        .indexOf(".seltaza.Z")), false);
            }
            if (data.getIspwd() == '1') {
                file.delete();
            }
        } catch (SocketException e) {
            // A socket failure while sending sets status "2", re-publishes the entry if it was
            // removed, and rethrows.
            if (info != null) {
                info.setStatus("2");
                // 判断是否启动异步发布文件信息
                if (infoMap.get(data.getTaskNo()) == null)
                    infoMap.put(data.getTaskNo(), info);
            }
            e.printStackTrace(BaseLog.getExpOut());
            throw e;
        }
    }

    /**
     * 校验文件名不超出文件目录
     * 
     * @param fileName
     */
    private void checkFileName(String fileName) {
        // A null name passes the check.
        if (fileName == null) {
            return;
        }
        // Normalizing folds inner ".." first: "a/../../etc" becomes "../etc" and is rejected,
        // while "a/../b" becomes "b" and passes.
        Path p = Paths.get(fileName).normalize();
        // An absolute name is made relative to its root, so "/x/y" is judged as "x/y"; only names
        // that climb above the base are rejected.
        if (p.getRoot() != null) {
            p = p.getRoot().relativize(p).normalize();
        }
        if (p.startsWith("..")) {
            throw new BaseException("10000", new Object[] { "文件名[" + fileName + "]不合法" });
        }
    }

    /**
     * 生成密码文件方法
     * 
     * @param fileName
     */
    private void creatPwdFile(String fileName) {

        // Requires a name containing ".seltaza.key". The plain input is read from file's path cut
        // at the first occurrence of that suffix.
        String unPwdFileName = fileName.substring(0, fileName.indexOf(".seltaza.key"));
        log.writeFileLog(FileLog.SERVER, FileLog.SEND, "原始文件名为:" + unPwdFileName);
        String filePath = file.getPath();

        // 加密方式
        byte[] key3Des = new DesUtil().getKey(FileKeyWords.keyPath);
        try {
            byte[] bf = fu.readFileBuf(new File(filePath.substring(0, filePath
                    .indexOf(".seltaza.key"))));
            // The whole plain file is encrypted in memory with the key from keyPath and written to
            // file's own path; any failure becomes BaseException 10000.
            byte[] pwdbf = new DesUtil().encryptMode(key3Des, bf);
            fu.writeFileBuf(file.getPath(), pwdbf, 0, pwdbf.length);
        } catch (Exception e) {
            throw new BaseException("10000", new Object[] { "按[" + FileKeyWords.keyPath
                    + "]加密文件[" + fileName + "]失败[" + e.getMessage() });
        }
    }

    /**
     * 生成压缩文件方法
     * 
     * @param operFileName
     */
    private void createCompressFile(String operFileName) {
        // 工具压缩类
        ICompress compress = new ZCompress();
        // Compresses the current file into a sibling named with ".seltaza.Z" added; failure raises
        // 10404, and operFileName appears only in that error.
        if (!compress.compressFile(file, file.getPath() + ".seltaza.Z")) {
            throw new BaseException("10404", new Object[] { compress.getClass(),
                    operFileName });
        }
    }

    /**
     * 文件签名
     * 
     * @param baseFileName
     * @return
     */
    private String getFileSign(String baseFileName) {
        // A missing source file raises 10301, and a signing error is wrapped in 10000, so a
        // non-null signature is returned only when the file exists.
        File srcFile = fu.makeFile(baseFileName, false);
        if (null != srcFile && srcFile.exists()) {
            String fileSign = null;
            try {
                fileSign = new ISignImpl().sign(srcFile);
            } catch (Exception e) {
                throw new BaseException("10000", new Object[] { "文件[" + baseFileName
                        + "]签名失败[" + e.getMessage() });
            }
            return fileSign;
        } else {
            throw new BaseException("10301", new Object[] { baseFileName });
        }
    }

    /**
     * 处理提取文件的后续请求 1、读取文件偏移、数据长度 2、返回应答头 3、发送文件数据
     * 
     * @param in
     *            byte[] 头信息
     * @param rf
     *            RandomAccessFile 文件对象
     * @param fileSign
     *            String 文件签名
     * @throws Exception
     */
    public void handResponse(byte[] in, RandomAccessFile rf, String fileSign)
            throws Exception {
        byte[] inByte = in;
        // The reported length is the local file's length, which is the compressed length when
        // compression is in use.
        long fileLength = rf.length();
        byte[] fileOff = new byte[11];
        // The offset and length are taken from fixed header positions: 11 bytes from 270 and 11
        // bytes from 281, parsed with readLong. The other header fields are not read.
        System.arraycopy(inByte, 270, fileOff, 0, 11);
        long fileOffset = readLong(fileOff);
        byte[] dataL = new byte[11];
        System.arraycopy(inByte, 281, dataL, 0, 11);
        long dataLen = readLong(dataL);

        rf.seek(fileOffset);
        int byteLenInt = Long.valueOf(dataLen).intValue();
        byte[] pBuffer = new byte[byteLenInt];
        // The bytes actually read, res, are both announced in the reply header and written after
        // it.
        int res = rf.read(pBuffer);

        sendResponse(FileKeyWords.OK, fileLength, res, fileSign);
        bufOutputStream.write(pBuffer, 0, res);
        count += res;
        bufOutputStream.flush();

    }

    
    /**
     * Builds the 45-byte reply: byte 0 is the status, bytes 1-11 the file length, 12-22 the data
     * length, and 23-33 and 34-44 two zero fields, each an 11-byte value from convertLong. It is
     * flushed at once so the client gets it immediately.
     */
    public void sendResponse(char ask, long fileLen, long dataLen) throws Exception {
        byte[] response = new byte[45];
        response[0] = fu.getByte(ask);
        System.arraycopy(fu.convertLong(fileLen), 0, response, 1, 11);
        System.arraycopy(fu.convertLong(dataLen), 0, response, 12, 11);
        System.arraycopy(fu.convertLong(0), 0, response, 23, 11);
        System.arraycopy(fu.convertLong(0), 0, response, 34, 11);
        bufOutputStream.write(response);
        bufOutputStream.flush();
    }

    /**
     * 发送 字节流 1、用以前字节输出流向客户端返回相应应答
     * 
     * @param ask
     *            char 应答标识 0 返回成功处理标识 1 返回文件创建失败标识 2 返回文件不存在标识
     * @param fileLen
     *            long 文件总长度
     * @param dataLen
     *            long 传输数据长度
     * @param fileSign
     *            String 文件签名
     * @throws Exception
     */
    public void sendResponse(char ask, long fileLen, long dataLen, String fileSign)
            throws Exception {
        // The same 45 bytes plus a 32-byte signature at 45-76. A signature that is not exactly 32
        // characters leaves those bytes zero. getBytes uses the platform default charset.
        byte[] response = new byte[77];
        response[0] = fu.getByte(ask);
        System.arraycopy(fu.convertLong(fileLen), 0, response, 1, 11);
        System.arraycopy(fu.convertLong(dataLen), 0, response, 12, 11);
        System.arraycopy(fu.convertLong(0), 0, response, 23, 11);
        System.arraycopy(fu.convertLong(0), 0, response, 34, 11);
        if (fileSign != null && fileSign.length() == 32) {
            System.arraycopy(fileSign.getBytes(), 0, response, 45, 32);
        }
        bufOutputStream.write(response);
        bufOutputStream.flush();
    }

    /**
     * 读字节 1、使用字节数组，并以平台默认具有格式存储 2、char存储字节 单个字节(0-255) 中文字节是两个字节,转换内容中出现转译字符
     * 
     * @param by
     *            byte[]
     * @return char
     */
    public char readChar(byte[] by) {
        // Decodes the bytes with the platform default charset and returns the first character; an
        // empty array makes charAt throw.
        String str = new String(by);
        return str.charAt(0);
    }

    /**
     * 读取整数，用11个byte存放一个整数
     * 
     * @param src
     *            byte[] 数组
     * @return long (由数字组成的字符串，包含\0字符需要去除)
     */
    public long readLong(byte[] src) {
        // The number is stored as ASCII digits padded with zero bytes. The scan stops at the first
        // zero byte, keeps the prefix, strips non-digits and parses the rest. "2048" followed by
        // zeros gives 2048, and a leading zero byte gives 0.
        byte zero = 0;
        byte[] bytes = src;
        // 获得字符数组给出的有效值(不处理\0，SOCKET对发送的数据会自动补上\0 直到数组大小)
        // 总体计算方式：字符数组最大长度-包含\0的字符个数时
        int index = 0;
        for (; index < bytes.length; index++) {
            if (zero == bytes[index]) {// byte默认数组户初始化为0，byte为8位所以零为0
                break;
            }
        }
        long ret = 0;
        if (index > 0) {
            byte[] byt = new byte[index];
            System.arraycopy(bytes, 0, byt, 0, index);
            String str = new String(byt);
            // 去除非数字字符
            str = str.replaceAll("[^0-9]", "");
            // A prefix with no digits leaves an empty string, and parseLong throws
            // NumberFormatException. A minus sign is stripped, so the result is never negative.
            ret = Long.parseLong(str);
        }
        return ret;
    }

    /**
     * 处理剩余数据
     */
    public void processRemain(InputStream ints) {
        // Reads and discards input until end of stream, that is, until the client closes its side.
        // Any Throwable is logged and swallowed, so the send still goes on to finish normally.
        byte[] pBuffer = new byte[BUFFER_SIZE];
        try {
            while (true) {
                if (ints.read(pBuffer) == -1) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(BaseLog.getExpOut());
        }

    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The transfer methods and run's cleanup read these fields, so setting them after construction
     * changes which socket and streams are used and released.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInts() {
        return ints;
    }

    public void setInts(InputStream ints) {
        this.ints = ints;
    }

    public OutputStream getOuts() {
        return outs;
    }

    public void setOuts(OutputStream outs) {
        this.outs = outs;
    }

    public BufferedInputStream getBufInputStream() {
        return bufInputStream;
    }

    /**
     * Replacing the buffered wrappers redirects every header read and response write in this
     * handler.
     */
    public void setBufInputStream(BufferedInputStream bufInputStream) {
        this.bufInputStream = bufInputStream;
    }

    public BufferedOutputStream getBufOutputStream() {
        return bufOutputStream;
    }

    public void setBufOutputStream(BufferedOutputStream bufOutputStream) {
        this.bufOutputStream = bufOutputStream;
    }
}
