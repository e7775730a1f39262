/*
 * Downloads one named file from the server in pieces, running as its own thread over streams
 * wrapped around a MINA session. Each round writes a request header built by FileUtil asking for
 * up to 2048 bytes at the current offset. It then reads a fixed reply header, a signature and the
 * data, and appends the data to a local file under recvPath. The outcome goes into the session
 * attribute KEY_FLAG, which the caller polls. The port and address session attributes must be set
 * before the thread starts.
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

public class ClientRecvThreadWork extends Thread  {
	
	
	private IoSession session;		//内部连接对象
	private BufferedOutputStream bos;
	private BufferedInputStream bis;
	private String baseFileName;
	
	/**
	 * Default target directory; a handler may replace it through setRecvPath before start, and run
	 * joins it to the file name with an extra "/".
	 */
	private String  recvPath = SysUtil.getWorkDir()+File.separator+"file_client"+File.separator+"receive"+File.separator;
	private int     RECVDATALEN = 2048;
	private String  RECVFLAG = "S"; 
	FileUtil        FU = new FileUtil();
	private byte[]  retCodeBuf = new byte[1];
	/**
	 * The reply header is read in this order: a 1-byte return code, an 11-byte total file length,
	 * an 11-byte length for this piece and 22 reserved bytes, 45 bytes in all.
	 */
	private byte[]  fileLenBuf = new byte[11];
	private byte[]  dataLenBuf = new byte[11];
	private byte[]  tmpBuf     = new byte[22];  //预留头空间
	private byte[]  fileSignBuf = new byte[32]; //文件签名
	private String 	flag = "fail";			//标示符
	FileLog log = new FileLog();

	/**
	 * @param in 输入流
	 * @param out 输出流
	 * @param baseFileName 传输文件的文件名
	 */
	public ClientRecvThreadWork( IoSession session,InputStream in , OutputStream out , String baseFileName)  {
		this.session = session;
		this.bis = new BufferedInputStream(in);
		this.bos = new BufferedOutputStream(out);
		this.baseFileName = baseFileName;
		
		
	}
	
	public void run() {
		int port = (int)session.getAttribute(FileKeyWords.KEY_PORT);//取得主机端口号
		String ipAddress = (String)session.getAttribute(FileKeyWords.KEY_IPADDRESS);//获取注册的IPAddress
		String fileName = this.recvPath+"/"+this.baseFileName;	//全路径名
		
		File f = new File(fileName);
		File dir = new File(f.getParent());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Any earlier copy is removed because every piece is appended, so a leftover file would
		// keep stale bytes in front of the new content.
		f.delete();
		long  fileLen = 0;		//文件的总长度
		long  writeLen = 0;		//写入的总长度
		long  start = 0;    	//开始接收文件内容的起始位置
		int   i = 0;			//总共发送和接收数据的次数
		
		try{
			
			while( true ){
			    // fileLen is 0 on the first request and afterwards the total the server last
			    // reported; start is the offset of the next byte wanted.
			    byte[] headBuf = FU.buildHeadBuf(baseFileName , RECVFLAG , fileLen, start , RECVDATALEN);
			    bos.write(headBuf);
				bos.flush();
			
				/*从输入流中读取出头内容(一次read可能只取到部分)*/
				fsReadBytes( bis , retCodeBuf , retCodeBuf.length );
				fsReadBytes( bis , fileLenBuf , fileLenBuf.length );
				fsReadBytes( bis , dataLenBuf , dataLenBuf.length );
				fsReadBytes( bis , tmpBuf     , tmpBuf.length     );
				
				String typeFlag = new String( retCodeBuf );
				//判断是否接收成功
				if(!"0".equals(typeFlag)){				//传输出错
					
					String err = SysUtil.getErr(typeFlag);
					log.writeLog(SysUtil.getWorkDir(), "客户端接收文件["+fileName+"]失败...");
					throw new BaseException(err,new Object[]{fileName});
				}
				fsReadBytes( bis , fileSignBuf , fileSignBuf.length );	//成功的应答头另带32位文件签名

				String fileLenString2="";		//服务端返回的文件总长度
				fileLenString2 = new String(fileLenBuf); 
				// Non-digit characters are dropped before parsing, so padding in the fixed field
				// is ignored; a field with no digits fails to parse and ends the run with "error".
				fileLen = Long.parseLong(fileLenString2.replaceAll("[^0-9]", ""));//将文件总长度转换为数值
				
				String dataLenString ="";		//服务端返回的数据长度
				dataLenString = new String(dataLenBuf); 
				int dataLen = Integer.parseInt(dataLenString.replaceAll("[^0-9]", ""));//将数据总长度转换为int类型
				// dataBuf is sized from this value, so the bound also caps each allocation at 2048
				// bytes.
				if( dataLen > RECVDATALEN ){		//返回的数据长度不能超过本次请求的长度
					session.setAttribute(FileKeyWords.KEY_FLAG, flag);
					throw new BaseException("10309" ,new Object[]{fileName});
				}
				
				byte[] dataBuf = new byte[dataLen];		//从服务端读取的二进制数据
				int readLen = fsReadBytes( bis ,dataBuf , dataLen);
				if( readLen < 0 ){
					session.setAttribute(FileKeyWords.KEY_FLAG, flag);
					throw new BaseException("10309" ,new Object[]{fileName});
				}
				
				
	            FileOutputStream out = new FileOutputStream( fileName , true );	//往文件追加写入信息
	            try {
	            	out.write( dataBuf , 0 , readLen );
	            } finally {
	            	out.close();
	            }
				// Worked example: a 5000-byte file takes requests at offsets 0, 2048 and 4096, the
				// last reply carries 904 bytes, and writeLen reaches 5000 on the third round.
				writeLen += readLen;
				start += readLen;
					
				//如果传输完成，则关闭连接
				if( writeLen >= fileLen){
					// A reported total of 0 completes on the first round, since writeLen is
					// already at least 0.
					flag = "success";
					session.setAttribute(FileKeyWords.KEY_FLAG, flag);
					int len=(int)fileLen;
					log.writeFileLog("fSvr", FileLog.CLIENT, ipAddress, port, FileLog.RECV, recvPath, fileName, len, true);
					session.setAttribute(FileKeyWords.KEY_FLAG, flag);
					return;
				}
				i++;
			
			}	//end of while
		}catch( Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			flag = "error";
			session.setAttribute(FileKeyWords.KEY_FLAG, flag);
		}
	}

	
	/**
	 * 从连接上读取数据
	 * @param is 输入流
	 * @param buf buffer数据
	 * @param len 读取的长度
	 * @return 已读取的实际长度
	 */
	private int fsReadBytes( InputStream is , byte[] buf , int len ){
		int     recNum = 0;     //累计接收的数据长度
		int     recLen = 0;     //当次接收长度

		try{
			while( recNum < len ){
				// recLen first serves as the write offset into buf, then holds the count just
				// read.
				recLen = recNum;
				recLen = is.read( buf , recLen , ( len - recLen ));
				if( recLen < 0 ) 
					throw new Exception("Connection reset by peer");
				recNum += recLen;
			}
			return recNum;

		}catch( Exception e ){
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException(e);
		}

	}
	public String getRecvPath() {
		return recvPath;
	}

	public void setRecvPath(String recvPath) {
		this.recvPath = recvPath;
	}
	
	
}
