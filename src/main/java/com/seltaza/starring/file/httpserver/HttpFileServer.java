/*
 * Sends one file from a per-DTA transfer directory, or saves an uploaded request body into it, for
 * server-side HTTP handling. The constructor used fixes the channel: an HttpExchange, an Apache
 * HttpResponse or a servlet response for sending, or a raw body plus its content type for
 * receiving. Sending reads the file named by the caller and writes it to whichever response object
 * is set. Receiving splits a multipart/form-data body into its file parts, or stores an
 * application/octet-stream body whole, renaming on clashes, then records the saved names in the
 * data pool and writes a transfer log entry. Every path goes through resolveFile, and every
 * failure is rethrown as a BaseException with a transfer error code.
 */
package com.seltaza.starring.file.httpserver;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

/**
 * http/https 以及  servlet的server方传输文件
 * 
 */
public class HttpFileServer {
    /**
     * Mark name shared by every mark/getBuffer/removeMark triple in the parsers below; each use
     * removes the mark before the same name is marked again.
     */
    protected static final String FORMDATA_START = "FORM_DATA_START";//读取formdata文件的起始位
    protected static final String CTYPE_FORMDATA = "multipart/form-data";
    protected static final String CTYPE_STREAM = "application/octet-stream";
    /**
     * Holds the whole request body for the receive constructor; in the HttpResponse mode sendFile
     * overwrites it with the sent file's content.
     */
    private byte[] bytes = null;
    /**
     * Only set in the HttpExchange branches of sendFile, where it is the exchange's response body
     * stream.
     */
    private OutputStream out = null;
    private HttpExchange httpExchange = null;
    private HttpResponse response = null;
    private HttpServletResponse servletResp = null;
    /**
     * Only the receive constructor sets this; with the empty default neither content-type test in
     * recvFile matches, so recvFile ends in 10321, which its catch turns into 10309.
     */
    private String ConType = "";
    /**
     * sendFile replaces this with a fresh FileLog before logging, while both recvFile methods log
     * through the instance created here.
     */
    FileLog log = new FileLog();
    /*
     * 服务端文件存放路径
     */
    private String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"
            + SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
            + DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;

    /*
     * httpExchange模式
     */
    public HttpFileServer(HttpExchange httpExchange) {
        this.httpExchange = httpExchange;
    }
    
    /**
     * 适用于servlet发送文件
     * @param servletResp
     */
    public HttpFileServer(HttpServletResponse servletResp) {
        this.servletResp = servletResp;
    }
    /*
     * http模式
     */
    public HttpFileServer(HttpResponse response, byte[] bytes) {
        // The bytes given here are replaced in sendFile by the file content before they are set as
        // the response entity.
        this.response = response;
        this.bytes = bytes;
    }
    
    /**
     * 接收文件
     * @param bytes
     * @param ConType
     */
    public HttpFileServer(byte[] bytes, String ConType) {
        // bytes must be the complete request body, and ConType is matched case-insensitively as a
        // substring, so a value such as "multipart/form-data; boundary=xyz" selects the form-data
        // parser.
        this.bytes = bytes;
        this.ConType = ConType;
    }

    /** 
     * 关闭资源
     */
    public void close() {
        // Only the HttpExchange mode owns a resource to close here; for the other three
        // constructors this does nothing.
        if (httpExchange != null) {
            httpExchange.close();
        }

    }

    /**
     * 只发送包含一个文件的message
     * 
     * @param fileName 需要发送的文件名
     */
    public void sendFile(String fileName) {
        
        // Counts the bytes actually copied in each branch; the total goes into the transfer log.
        int len = 0;
        try {
            TransLog.getInstance().info("服务端发送文件开始");
            // filepath only feeds the error message; the file itself comes from resolveFile, which
            // throws IOException for names that leave FilePath.
            String filepath = FilePath + fileName;
            File file = resolveFile(fileName);
            // A directory or missing path raises 10301, but the catch at the end of this method
            // replaces it, so callers only ever see 10310.
            if (!file.isFile()) {
                throw new BaseException("10301", new Object[] { filepath });
            }
            //httpExchange模式
            if (httpExchange != null) {
                // The read buffer is as large as the whole file, so a 5,000-byte file gets a
                // 5,000-byte array; the loop still copies whatever each read returns.
                byte[] bytes = new byte[(int) file.length()];
                // Response headers must be in place before sendResponseHeaders, after which the
                // exchange has already sent them.
                httpExchange.getResponseHeaders().add("Accept",
                        CTYPE_STREAM);
                httpExchange.getResponseHeaders().add("Content-Type",
                        CTYPE_STREAM);
                out = httpExchange.getResponseBody();
                DataOutputStream dos = new DataOutputStream(out);
                InputStream in = new FileInputStream(file);
                try {
                    // Declaring file.length() as the content length means the body that follows
                    // must carry exactly that many bytes.
                    httpExchange.sendResponseHeaders(200, file.length());
                    
                    int send = 0;
                    // Stops when read returns -1 at end of file.
                    while ((send = in.read(bytes)) > 0) {
                        len+=send;
                        dos.write(bytes, 0, send);
                    }
                } finally {
                    // The finally closes the file stream even when a write to the client fails.
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (dos != null) {
                    dos.close();
                }
            }
            // http模式
            else if(response!=null){
                // The whole file is buffered in memory in 1024-byte chunks and handed to the
                // response as one entity; a 2,500-byte file is read as 1024, 1024 and 452 bytes,
                // leaving len at 2500.
                response.addHeader("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int rc = 0;
                while ((rc = in.read(buff, 0, 1024)) > 0) {
                    len += rc;
                    swapStream.write(buff, 0, rc);
                }
                bytes = swapStream.toByteArray();
                ByteArrayEntity entity = new ByteArrayEntity(bytes);
                response.setEntity(entity);
                if(swapStream != null){
                    swapStream.close();
                }
                
                if (in != null) {
                    in.close();
                }
            }
            // servlet模式
            else if(servletResp != null){
                // The header is set before the output stream is obtained and written, so it goes
                // out with the body.
                servletResp.setHeader("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int rc = 0;
                while ((rc = in.read(buff, 0, 1024)) > 0) {
                    len += rc;
                    swapStream.write(buff, 0, rc);
                }
                in.close();
                bytes = swapStream.toByteArray();
                ServletOutputStream out = servletResp.getOutputStream();
                // The buffered content is written in one call rather than chunk by chunk.
                out.write(bytes);
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }else{
                // Reached with the receive constructor, where no response object is set; the catch
                // rethrows it with the same code.
                throw new BaseException("10310", new Object[] {fileName});
            }

            // Clears the shared head buffer in DtaInfo only after a send has succeeded.
            DtaInfo.getInstance().setHeadBuffer(null);
            log = new FileLog();
            // Logs a server-side SEND of fileName in FilePath with the number of bytes copied.
            log.writeFileLog("HttpFileSvr",FileLog.SERVER,"",0,FileLog.SEND,FilePath,fileName,len,true);
        } catch (Exception e) {
            // Every failure, including 10301 and the IOException from resolveFile, reaches the
            // caller as 10310 naming fileName.
            throw new BaseException("10310", new Object[] { fileName });
        }

    }

    /**
     * 带数组的FileName
     * 
     * @param fileNames 需要发送的文件名
     */
    public void sendFile(String[] fileNames) {

        // Exactly one non-empty name is allowed; fileName keeps the last one seen. {"", "a.txt",
        // null} sends a.txt, while {"a", "b"} gives size 2 and fails.
        String fileName = "";
        int size = 0;
        int len = 0;
        try {
            TransLog.getInstance().info("服务端发送文件开始");
            for (String filename : fileNames) {
                if (!StringTool.isNullOrEmpty(filename)) {
                    size++;
                    fileName = filename;
                }
            }
            //只发送一个文件
            if (size != 1) {
                // The catch below replaces this 10322 with 10310 naming fileNames[0].
                throw new BaseException("10322", new Object[] { fileName, "octet-stream类型发送文件数不为1" });
            }
            String filepath = FilePath + fileName;
            File file = resolveFile(fileName);
            if (!file.isFile()) {
                throw new BaseException("10301", new Object[] { filepath });
            }
            //httpExchange模式
            if (httpExchange != null) {
                byte[] bytes = new byte[(int) file.length()];
                httpExchange.getResponseHeaders().add("Accept",CTYPE_STREAM);
                httpExchange.getResponseHeaders().add("Content-Type",CTYPE_STREAM);
                out = httpExchange.getResponseBody();
                DataOutputStream dos = new DataOutputStream(out);
                InputStream in = new FileInputStream(file);
                try {
                    httpExchange.sendResponseHeaders(200, file.length());
                    // Unlike the other branches, len is taken from the file size before copying
                    // rather than summed per read.
                    len = (int) file.length();
                    
                    int send = 0;
                    while ((send = in.read(bytes)) > 0) {
                        dos.write(bytes, 0, send);
                    }
                } finally {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (dos != null) {
                    dos.close();
                }
            }
            // http模式
            else if(response!=null){
                response.addHeader("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int rc = 0;
                while ((rc = in.read(buff, 0, 1024)) > 0) {
                    len += rc;
                    swapStream.write(buff, 0, rc);
                }
                bytes = swapStream.toByteArray();
                ByteArrayEntity entity = new ByteArrayEntity(bytes);
                response.setEntity(entity);
                if(swapStream != null){
                    swapStream.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            // servlet模式
            else if(servletResp != null){
                servletResp.setHeader("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int rc = 0;
                while ((rc = in.read(buff, 0, 1024)) > 0) {
                    len += rc;
                    swapStream.write(buff, 0, rc);
                }
                in.close();
                bytes = swapStream.toByteArray();
                ServletOutputStream out = servletResp.getOutputStream();
                out.write(bytes);
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }else{
                // As with every other error in this method, the catch turns this into 10310.
                throw new BaseException("10322", new Object[] { fileNames[0] });
            }

            DtaInfo.getInstance().setHeadBuffer(null);
            log = new FileLog();
            log.writeFileLog("HttpFileSvr",FileLog.SERVER,"",0,FileLog.SEND,FilePath,fileName,len,true);
        } catch (Exception e) {
            String filename = "";
            // An empty array gets as far as the size check, which throws; an empty name is then
            // reported.
            if (fileNames.length > 0) {
                filename = fileNames[0];
            }
            throw new BaseException("10310", new Object[] { filename });
        }

    }
    /**
     *  接收Form-data类的MultiPart文件或octet-stream文件
     *  并存放于FilePath
     * @param fileName octet-stream类型时的文件名
     */
    public void recvFile(String fileName) {
        // Collects every saved name, each followed by ";", for the single log entry.
        String logFiles = "";
        boolean coverFile = false;
        DtaInfo dtainfo = DtaInfo.getInstance();
        // Taken once, so every file renamed during this call gets the same time stamp.
        String currentTime = DateTool.getCurDateTimeSeparator();
        try {
            TransLog.getInstance().info("服务端接收文件开始");
            // Reads the config key httpftp.<lower-case DTA name>.isOverwriteExistsFile; when the
            // key is absent, parseBoolean(null) gives false and clashing names are stamped instead
            // of overwritten.
            coverFile = Boolean.parseBoolean(ResPool.configMap.get("httpftp." + dtainfo.getDtaName().toLowerCase() + ".isOverwriteExistsFile"));
            // Takes item __GDTA_FILENAME of the first __GDTA_FORMAT element and empties it, so
            // that the names written from index 0 below are the only ones left.
            FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(),"__GDTA_FORMAT").get(0)).getItemList().get("__GDTA_FILENAME");
            if ( fieldSDO != null ){
                fieldSDO.get().clear();   //先清空文件类型字段
            }
            if (ConType.toUpperCase().contains(CTYPE_FORMDATA.toUpperCase())) {
                int i = 0;
                ReadonlyByteBuffer buff = new ReadonlyByteBuffer(bytes);
                //得到分隔符
                buff.mark(FORMDATA_START);
                buff.skipTo("Content-Disposition".getBytes());
                byte[] fgfbyte = buff.getBuffer(FORMDATA_START).getAllData();
                if (fgfbyte == null || fgfbyte.length == 0){//文件分隔符错误
                    throw new BaseException("11001", new Object[] {"FORMDATA文件分隔符"});
                }
                buff.removeMark(FORMDATA_START);
                String fgf = new String(fgfbyte);
                // Drops the CRLF, so "--xyz\r\n" leaves fgf as "--xyz".
                fgf = fgf.substring(0, fgf.length() - 2);
                // Each pass handles one part; the break below is the only exit other than an
                // exception.
                do{
                    // Passes the header name and ": ", which leaves the cursor at the disposition
                    // type.
                    buff.skip("Content-Disposition: ".length());
                    buff.mark(FORMDATA_START);
                    buff.skipTo(";".getBytes());
                    byte[] formbyte = buff.getBuffer(FORMDATA_START).getAllData();
                    if (formbyte == null || formbyte.length == 0){
                        throw new BaseException("11001", new Object[] {"ItemName"});
                    }
                    buff.removeMark(FORMDATA_START);
                    String form = new String(formbyte);
                    // Any disposition type other than "form-data" ends the parse, and parts read
                    // up to that point stay saved.
                    if(!"form-data".equals(form)){
                        break;
                    }
                    buff.skip(2);//分号后面的空格
                    buff.mark(FORMDATA_START);
                    // Passes the four bytes of "name" that follow "; ".
                    buff.skip(4);
                    byte[] namebyte = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    String name1 = new String(namebyte);
                    int b0 = buff.read();
                    b0 = goFirstFlag(buff);
                    // 首字符已由goFirstFlag读出
                    buff.skip(5);

                    // For name="file1"; filename="a.txt", this stops at the quote closing the
                    // field name, skip(2) passes the quote and ';', and goFirstFlag consumes the
                    // space and returns 'f'.
                    buff.skipTo("\"".getBytes());
                    buff.skip(2);
                    int b = goFirstFlag(buff);
                    buff.mark(FORMDATA_START);
                    buff.skip(7);
                    byte[] fileByte = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    String fileNm = new String(fileByte);
                    // A part is skipped unless the byte b is 'f' and the next seven bytes are
                    // "ilename"; only a match on both lets the part be read as a file.
                    if (b != 'f' || !"ilename".equals(fileNm)){
                        buff.delete0(8);
                        // A part that is not a file is skipped by moving to the next boundary and
                        // past it.
                        buff.skipTo(fgf.getBytes());
                        // fgfbyte.length covers the boundary and its CRLF, as measured on the
                        // first line.
                        buff.skip(fgfbyte.length);
                        continue;
                    }
                    // Passes the '=' and the opening quote, so the mark starts at the first byte
                    // of the client's file name.
                    buff.skip(2);
                    buff.mark(FORMDATA_START);
                    //截取文件名
                    buff.skipTo("\"".getBytes());
                    byte[] fileNameByte = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    // In form-data mode the parameter is replaced by each part's own filename, so
                    // the caller's value is not used for saving.
                    fileName = new String(fileNameByte);
                    // The part's other headers, such as its Content-Type, end at the blank line,
                    // and skip(4) passes that CRLF CRLF.
                    buff.skipTo("\r\n\r\n".getBytes());
                    buff.skip(4);
                    buff.mark(FORMDATA_START);
                    //截取文件内容(分隔符前的回车换行不属于文件)
                    buff.skipTo(("\r\n" + fgf).getBytes());
                    byte[] data = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    // Passing the CRLF, the boundary and the next two bytes puts the cursor where the
                    // next pass expects "Content-Disposition"; after the closing boundary those two
                    // bytes are its trailing "--".
                    buff.skip(fgf.length() + 2); // 越过回车换行及分隔符
                    buff.skip(2);
                    try {
                        // Each part name is checked separately, so a name resolving outside
                        // FilePath aborts the loop with 10309.
                        File file = resolveFile(fileName);
                        // On a clash with overwriting off, a time stamp goes before the last
                        // extension: "a.txt" becomes "a-<time>.txt" and "a.b.txt" becomes
                        // "a.b-<time>.txt". A name with no dot, such as "README", becomes
                        // "README-<time>". Because split drops trailing empty strings, "a." is
                        // saved as "a-<time>".
                        if (file.exists() && !coverFile) {
                            // 加上时间分隔符
                            String[] files = fileName.split("\\.");
                            if (files.length > 1) {
                                files[files.length - 2] = files[files.length - 2]
                                        + "-" + currentTime;
                            } else {
                                files[0] = files[0] + "-" + currentTime;
                            }
                            fileName = "";
                            // 到数第二个
                            for (int j = 0; j < files.length - 1; j++) {
                                fileName += files[j] + ".";
                            }
                            // 文件后缀
                            fileName += files[files.length - 1];
                            // 以时间分隔符标记名字
                            FileTool.writeFile(resolveFile(fileName),data);
                            // The name logged and stored below is the stamped one, not the name
                            // the client sent.
                            logFiles += fileName + ";";
                        } else {
                            FileTool.writeFile(file, data);
                            logFiles += fileName + ";";
                        }
                        // Index i counts only the parts that were saved, so the first file part
                        // goes to index 0 even when it follows plain fields.
                        EPOper.put(DtaInfo.getInstance().getTpId(),"__GDTA_FORMAT[0].__GDTA_FILENAME["+ i + "]", fileName);
                        i++;
                    } catch (Exception e) {
                        // The outer catch rethrows this again as 10309 with the same name.
                        throw new BaseException("10309", new Object[] { fileName });
                    }
                }while(true);
            }
            // 按照二进制类型接收文件,存放于FilePath下
            else if (ConType.toUpperCase().contains(CTYPE_STREAM.toUpperCase())) {
                // Unlike form-data, an octet-stream body carries no name, so the caller's name is
                // required.
                if (StringTool.isNullOrEmpty(fileName)) {
                    throw new BaseException("10321", new Object[] { fileName,"application/octet-stream类型接收文件名为空" });
                }

                File file = resolveFile(fileName);
                // The same renaming rule as the form-data branch applies here: if report.pdf
                // exists and overwriting is off, the whole body is saved as report-<time>.pdf.
                if (file.exists() && !coverFile) {
                    // 加上时间分隔符
                    String[] files = fileName.split("\\.");
                    if (files.length > 1) {
                        files[files.length - 2] = files[files.length - 2] + "-" + currentTime;
                    } else {
                        files[0] = files[0] + "-" + currentTime;
                    }
                    fileName = "";
                    // 到数第二个
                    for (int j = 0; j < files.length - 1; j++) {
                        fileName += files[j] + ".";
                    }
                    // 文件后缀
                    fileName += files[files.length - 1];
                    // 以时间分隔符标记名字
                    FileTool.writeFile(resolveFile(fileName), bytes);
                } else {
                    FileTool.writeFile(file, bytes);
                }
                // Holds a single name without a trailing ";".
                logFiles = fileName;
                EPOper.put(DtaInfo.getInstance().getTpId(),"__GDTA_FORMAT[0].__GDTA_FILENAME[0]", fileName);

            } else {
                // Also reached when ConType was never set; the catch rethrows it as 10309.
                throw new BaseException("10321", new Object[] {fileName,"ContentType" });
            }
            // Marks the request as carrying a file, and only after all writes have succeeded.
            DtaInfo.getInstance().getDrqInfo().setisFile(true);
            // The logged size is the length of the whole request body, multipart headers and
            // boundaries included.
            log.writeFileLog("HttpFileSvr",FileLog.SERVER,"",0,FileLog.RECV,FilePath,logFiles,bytes.length,true);
        } catch (Exception e) {
            // fileName here may already be a part's name or a stamped name rather than the
            // caller's argument.
            throw new BaseException("10309", new Object[] { fileName });
        }
    }

    /**
     * 按数组接收文件
     */
    public void recvFile(String[] fileNames) {
        String fileName = "";
        String logFiles = "";
        boolean coverFile = false;
        int len = 0;
        DtaInfo dtainfo = DtaInfo.getInstance();
        // The transaction id is read once and reused for every data-pool write below.
        String tpId = dtainfo.getTpId();
        String currentTime = DateTool.getCurDateTimeSeparator();
        try {
            TransLog.getInstance().info("服务端接收文件开始");
            coverFile = Boolean.parseBoolean(ResPool.configMap.get("httpftp." + dtainfo.getDtaName().toLowerCase() + ".isOverwriteExistsFile"));
            FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(),"__GDTA_FORMAT").get(0)).getItemList().get("__GDTA_FILENAME");
            if ( fieldSDO != null ){
                fieldSDO.get().clear();   //先清空文件类型字段
            }
            if (ConType.toUpperCase().contains(CTYPE_FORMDATA.toUpperCase())) {
                int i = 0;
                ReadonlyByteBuffer buff = new ReadonlyByteBuffer(bytes);
                //得到分隔符
                buff.mark(FORMDATA_START);
                buff.skipTo("Content-Disposition".getBytes());
                byte[] fgfbyte = buff.getBuffer(FORMDATA_START).getAllData();
                if (fgfbyte == null || fgfbyte.length == 0){//文件分隔符错误
                    throw new BaseException("11001", new Object[] {"FORMDATA文件分隔符"});
                }
                buff.removeMark(FORMDATA_START);
                String fgf = new String(fgfbyte);
                fgf = fgf.substring(0, fgf.length() - 2);
                do{
                    buff.skip("Content-Disposition: ".length());
                    buff.mark(FORMDATA_START);
                    buff.skipTo(";".getBytes());
                    byte[] formbyte = buff.getBuffer(FORMDATA_START).getAllData();
                    if (formbyte == null || formbyte.length == 0){
                        throw new BaseException("11001", new Object[] {"ItemName"});
                    }
                    buff.removeMark(FORMDATA_START);
                    String form = new String(formbyte);
                    if(!"form-data".equals(form)){
                        break;
                    }
                    // Parses the part header differently from recvFile(String): read consumes the
                    // ';', goFirstFlag consumes the space and the 'n' of "name", and skip(5)
                    // passes ame=" so the cursor sits at the field name's first byte.
                    buff.read();
                    goFirstFlag(buff);
                    // 首字符已由goFirstFlag读出
                    buff.skip(5);
                    // The next quote is the one closing the field name, and skip(2) passes it and
                    // the following ';'.
                    buff.skipTo("\"".getBytes());
                    buff.skip(2);
                    int b = goFirstFlag(buff);
                    buff.mark(FORMDATA_START);
                    buff.skip(7);
                    byte[] fileByte = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    String fileNm = new String(fileByte);
                    // A non-file part is skipped to just past the next boundary and its CRLF,
                    // where the next pass expects its Content-Disposition header.
                    if (b != 'f' || !"ilename".equals(fileNm)){
                        buff.skipTo(fgf.getBytes());
                        buff.skip(fgfbyte.length);
                        continue;
                    }
                    buff.skip(2);
                    buff.mark(FORMDATA_START);
                    //截取文件名
                    buff.skipTo("\"".getBytes());
                    byte[] fileNameByte = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    // As in the single-name version, fileNames plays no part in naming form-data
                    // files; each part's own filename is used.
                    fileName = new String(fileNameByte);
                    buff.skipTo("\r\n\r\n".getBytes());
                    buff.skip(4);
                    buff.mark(FORMDATA_START);
                    //截取文件内容(分隔符前的回车换行不属于文件)
                    buff.skipTo(("\r\n" + fgf).getBytes());
                    byte[] data = buff.getBuffer(FORMDATA_START).getAllData();
                    buff.removeMark(FORMDATA_START);
                    buff.skip(fgf.length() + 2); // 越过回车换行及分隔符
                    buff.skip(2);
                    try {
                        File file = resolveFile(fileName);
                        if (file.exists() && !coverFile) {
                            // 加上时间分隔符
                            String[] files = fileName.split("\\.");
                            if (files.length > 1) {
                                files[files.length - 2] = files[files.length - 2]
                                        + "-" + currentTime;
                            } else {
                                files[0] = files[0] + "-" + currentTime;
                            }
                            fileName = "";
                            // 到数第二个
                            for (int j = 0; j < files.length - 1; j++) {
                                fileName += files[j] + ".";
                            }
                            // 文件后缀
                            fileName += files[files.length - 1];
                            // 以时间分隔符标记名字
                            FileTool.writeFile(resolveFile(fileName),data);
                        } else {
                            FileTool.writeFile(file, data);
                        }
                        // Appended after either branch, so the stamped name is logged when a
                        // rename happened.
                        logFiles += fileName + ";";
                        EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_FILENAME["+ i + "]", fileName);
                        i++;
                    } catch (Exception e) {
                        throw new BaseException("10309", new Object[] { fileName });
                    }
                }while(true);
            }
            // 按照二进制类型接收文件
            else if (ConType.toUpperCase().contains(CTYPE_STREAM.toUpperCase())) {
                // 取最后一个非空文件名,并统计非空文件名个数
                for (String filename : fileNames) {
                    if (!StringTool.isNullOrEmpty(filename)) {
                        fileName = filename;
                        len++;
                    }
                }
                // len counts names here, not bytes, and more than one non-empty name is accepted:
                // {"a.txt", "", "b.txt"} saves the body as b.txt.
                if (len == 0) {
                    throw new BaseException("10321", new Object[] { "fileName", "application/octet-stream类型接收文件名为空" });
                }

                File file = resolveFile(fileName);
                if (file.exists() && !coverFile) {
                    // 加上时间分隔符
                    String[] files = fileName.split("\\.");
                    if (files.length > 1) {
                        files[files.length - 2] = files[files.length - 2] + "-" + currentTime;
                    } else {
                        files[0] = files[0] + "-" + currentTime;
                    }
                    fileName = "";
                    // 到数第二个
                    for (int j = 0; j < files.length - 1; j++) {
                        fileName += files[j] + ".";
                    }
                    // 文件后缀
                    fileName += files[files.length - 1];
                    // 以时间分隔符标记名字
                    FileTool.writeFile(resolveFile(fileName), bytes);
                } else {
                    FileTool.writeFile(file, bytes);
                }

                // Only index 0 is written, because an octet-stream body yields exactly one file.
                EPOper.put(tpId,"__GDTA_FORMAT[0].__GDTA_FILENAME[0]", fileName);
                logFiles = fileName;
            } else {
                // Unlike the single-name version, the message carries the actual ContType value.
                throw new BaseException("10321", new Object[] { "FileName","ContentType:" + ConType });
            }
            DtaInfo.getInstance().getDrqInfo().setisFile(true);
            // As in recvFile(String), the logged size is the whole body length.
            log.writeFileLog("HttpFileSvr",FileLog.SERVER,"",0,FileLog.RECV,FilePath,logFiles,bytes.length,true);
        } catch (Exception e) {
            // The error names fileNames[0], which may differ from the file that failed.
            String filename = "";
            if (fileNames.length > 0) {
                filename = fileNames[0];
            }
            throw new BaseException("10309", new Object[] { filename });

        }
    }

    /**
     * 取FilePath下的文件,文件必须位于FilePath目录内
     */
    private File resolveFile(String name) throws IOException {
        // Canonical forms resolve "..", "." and symbolic links before the comparison, so both
        // paths are compared as they exist on disk.
        File base = new File(FilePath).getCanonicalFile();
        File file = new File(FilePath + name).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "../x" resolves outside and is
        // rejected, and a sibling directory whose name merely begins with the base name does not
        // pass. An empty name resolves to the base directory itself and is also rejected.
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("file not in directory: " + name);
        }
        return file;
    }

    /**
     * 跳过回车、换行、空格和制表符
     * 
     * @return 第一个非空白字符
     */
    protected int goFirstFlag(IBuffer inBuffer) {
        // Consumes CR (13), LF (10), space (32) and tab (9) and returns the first other value;
        // that byte is consumed too, and -1 from read also ends the loop.
        int b = -1;
        while (true) {
            b = inBuffer.read();
            if (b == 13 || b == 10 || b == 32 || b == 9)
                continue;
            break;
        }
        return b;
    }
}
