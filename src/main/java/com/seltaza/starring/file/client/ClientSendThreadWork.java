/*
 * Uploads one named file to the server in pieces of up to 2048 bytes, running as its own thread
 * over streams wrapped around a MINA session. Each round reads the next piece with FileUtil and
 * sends a header followed by the piece. The header is built from the file name, the "R" flag, the
 * total length, the offset and the piece length. The thread then waits for a 45-byte reply header
 * whose first byte must be '0'. The result goes into the session attribute KEY_FLAG, and the
 * output stream is closed when the run ends either way.
 */
package com.seltaza.starring.file.client;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.mina.core.session.IoSession;

public class ClientSendThreadWork extends Thread{

	private BufferedOutputStream bos;
	private FileUtil        FU = new FileUtil();
	/**
	 * Offset of the next byte to read from the file, advanced by each piece's length once that
	 * piece is written to the stream.
	 */
	private long            start;   	//上次处理的文件指针后移位置
	private String          sendPath = SysUtil.getWorkDir()+File.separator+"file_client"+File.separator+"send"+File.separator; 
	private String          SENDFLAG = "R";
	private String 	baseFileName;	//文件名
	private BufferedInputStream bis;
	private int             SENDDATALEN = 2048;
	private IoSession session;		//内部连接对象
	private byte[]  retCodeBuf = new byte[1];
	private byte[]  fileLenBuf = new byte[11];
	private byte[]  dataLenBuf = new byte[11];
	private byte[]  tmpBuf =     new byte[22];//预留头空间
	
	String flag = "fail";			//标示符
	FileLog log = new FileLog();
	
	public ClientSendThreadWork( IoSession session, InputStream in ,OutputStream out , String baseFileName ) {
		this.bis = new BufferedInputStream(in);
		this.session = session;
		this.bos = new BufferedOutputStream(out);
		this.baseFileName = baseFileName;
	}
	
	@Override
	public synchronized void run() {
		String fileName = sendPath+"/"+this.baseFileName;		
		File   file = null  ;    //要处理的文件
		long   fileLen = 0;      //文件的总长度
		try{
			
			//创建文件
			file = new File( fileName );
			//判断文件是否存在
			if(file.exists()==false){
				log.writeLog(SysUtil.getWorkDir(), "文件["+fileName+"]不存在");
				throw new BaseException("10301" , new Object[]{fileName});
			}
	
			// 得到文件长度
			fileLen = FU.getFileLen( fileName );			
			// Shrinking the piece size to a smaller file's length sizes dataBuf and the ByteBuffer
			// to that file; for example, a 900-byte file is sent as one 900-byte piece.
			if( fileLen < SENDDATALEN ) SENDDATALEN = ((int)fileLen);//如果文件长度小于每次发送的长度，则按文件长度发送
			start = 0;
			byte[] dataBuf = new byte[SENDDATALEN];
			log.writeLog(log.getFileAbsolutePath(), "客户端开始发送文件...");
			int i = 0;
				while(true){

					int  readLen = FU.readFileBuf( fileName , dataBuf , start , this.SENDDATALEN );
					// The loop ends when FileUtil reports no bytes at the offset (a result of zero
					// or less); for a 5000-byte file that is the fourth read, after pieces of
					// 2048, 2048 and 904.
					if( readLen <= 0 ){
						flag = "success";
						session.setAttribute(FileKeyWords.KEY_FLAG, flag);
						int len=(int)fileLen;
						log.writeFileLog("fSvr", FileLog.CLIENT, (String)session.getAttribute(FileKeyWords.KEY_IPADDRESS), 
								           (int)session.getAttribute(FileKeyWords.KEY_PORT), FileLog.SEND, sendPath, fileName, len, true);
				        log.writeLog(log.getFileAbsolutePath(), "客户端发送文件结束...");
						session.setAttribute(FileKeyWords.KEY_FLAG, flag);
				        break;
					}
	                /*重新组装要发送的信息*/ 
					//生成头信息
					byte[] headBuf = FU.buildHeadBuf(baseFileName , SENDFLAG , fileLen, start , readLen);
					// The buffer has room for a full piece, but only position() bytes are written,
					// so a short last piece sends no padding.
					ByteBuffer bBuf = ByteBuffer.allocate(headBuf.length+this.SENDDATALEN);
					bBuf.put(headBuf);//头信息
					bBuf.put(dataBuf, 0, readLen);//体信息，只放入本次读取的readLen长度
				
					//发送组装好的信息给服务端
	                bos.write(bBuf.array(), 0, bBuf.position());
	                start += readLen;			//下一次读文件的起始位置
					bos.flush();
					//解析返回的信息并进行调用 
					FU.fsReadBytes( bis , retCodeBuf , retCodeBuf.length );
					FU.fsReadBytes( bis , fileLenBuf , fileLenBuf.length );
					FU.fsReadBytes( bis , dataLenBuf , dataLenBuf.length );
					FU.fsReadBytes( bis , tmpBuf     , tmpBuf.length     );

	                //判断是否传输出错
					if( retCodeBuf[0] != '0' ){		//传输出错
						
						String typeFlag = new String( retCodeBuf );
						String err = SysUtil.getErr(typeFlag);
						log.writeLog(log.getFileAbsolutePath(), "客户端发送文件失败...");
						throw new BaseException( err ,new Object[]{fileName});
					}
	                i++;
				}//本次程序结束
			
		}catch( Exception e){
			flag = "error";
			session.setAttribute(FileKeyWords.KEY_FLAG, flag);
			e.printStackTrace(BaseLog.getExpOut());
			log.writeLog(SysUtil.getWorkDir(), "客户端发送文件["+this.baseFileName+"]失败");
		}finally{
			// The output stream is closed after success and after failure alike.
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}
	
	public String getSendPath() {
		return sendPath;
	}

	public void setSendPath(String sendPath) {
		this.sendPath = sendPath;
	}
	
}
