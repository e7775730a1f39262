/*
 * Builds an outgoing message for a named format from caller-supplied XML and returns it as text,
 * with control characters written as octal escapes. getFormataction fills the shared DtaInfo
 * singleton, borrows two data pool ids, loads the XML into the first pool and runs the FormatTool
 * bean. In finally it returns both ids and clears GVarContainer. For 8583 sign formats, the bitmap
 * at the head of the built bytes is rewritten as escaped groups through binaryTow, getTen and
 * tenToEight. getMessage then escapes the body, leaving a leading SOAP or XML header unescaped.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.format.FormatTool;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.util.SpringUtil;

/** 
* CP报文组装
*/
public class DataElementFmtAction extends BaseAction {
	/**
	 * Name of the Format that is looked up in the current resource pool and built. dtaName and
	 * svcName are copied into the shared DtaInfo.
	 */
	private String name;
	private String xmlText;
	private String dtaName;
	private String svcName;

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getXmlText() {
		return xmlText;
	}

	public void setXmlText(String xmlText) {
		this.xmlText = xmlText;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @throws Exception 
	 * @Description: 格式化时，使用参数池来传参，采用EPOper.xmlToEP方法，直接由xml设置参数池的值。
	 * @return String    组装后的报文，特殊字符转为八进制转义
	 */
	public String getFormataction() throws Exception {
		PoolOperate.getCurrVerResPool();
		String message = null;
		String endMessage = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDtaName(dtaName);
		dtaInfo.setSvcName(svcName);

		String epId = null;
		String cpId = null;

		try {
			// Ids of type 2 and 3 are borrowed for this DTA. The first becomes the TP id that
			// receives the XML and the second the CP id. Both are given back in the finally block
			// even when building fails.
			epId = DataPoolManager.requestEpId(2, dtaInfo.getDtaName());
			cpId = DataPoolManager.requestEpId(3, dtaInfo.getDtaName());
			dtaInfo.setTpId(epId);
			dtaInfo.setCpId(cpId);
			dtaInfo.setParVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer());
			dtaInfo.setDepVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer());
			DataPool dp = null;
			FormatTool fmtTool = null;
			String xml = xmlText.toString();
			RuntimePool.getInstance();
			DtaInfo.getInstance();

			dtaInfo.setLogpath(null);
			
			dp = DataPoolManager.getEpById(epId);
			TrcLog.log("DataPool.log", dp.getSubDataPoolType());
			EPOper.xmlToEP(epId, xml);//将表报的内容写入参数池
			
			fmtTool = (FormatTool) SpringUtil.getBean("fmtTool");
			
			Format format = PoolOperate.getCurrVerResPool().getFormatHashMap().get(name);
			int fmtType = format.getFmtType();
			// SOAP builds run with the DTA's binding forced from "R" to "D". The inner finally
			// restores "R", so the shared DTA definition is unchanged even after a failed build.
			if(fmtType == SystemParameter.FORMAT_FMTTYPE_SOAP ){
				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				String soapBinding_org = dta.getDtaParm().getSoapBinding();
				
				// When the binding is "R", it is switched to "D" for the build and set back
				// afterwards.
				if (dta.getDtaParm().getSoapBinding().equals("R")) {
					dta.getDtaParm().setSoapBinding("D");
				}
				try {
					byte[] buffer = fmtTool.build(name);
					message = new String(buffer);
				} finally {
					if (soapBinding_org.equals("R")) {
						dta.getDtaParm().setSoapBinding("R");
					}
				}
			}else {
				byte[] buffer = fmtTool.build(name);
				message = new String(buffer);
				
				
				String sbits = new String();
				String bitGroup = new String();
				if (fmtType == SystemParameter.FORMAT_FMTTYPE_SIGN) {
					// 以null开头，拼接后由substring(4)去掉
					String fmSignName = null;
					String signName = format.getSignName();
					Sign sign = PoolOperate.getCurrVerResPool().getSignHashMap().get(signName);
					int signlen = 0;
					if (sign.getSignType() == SystemParameter.SIGNTYPE_8583) {
						int bitmapType = format.getBitMapType();
						// Bitmap length in bytes: 16 for a static bitmap. Otherwise it is 16 when
						// the sign has more than 64 items and 8 when it has 64 or fewer.
						if (bitmapType == SystemParameter.FORMAT_BITMAPTYPE_STATIC) {
							signlen = 16;
						} else {
							int itemlen = sign.getItemList().size();
							if (itemlen > 64) {
								signlen = 16;
							} else {
								signlen = 8;
							}
						}
						// The first 16 bytes become a 128-character bit string, and its first
						// character is then dropped, leaving 127 bits. A buffer shorter than 16
						// bytes throws here, and the exception text becomes the message.
						for (int i = 0; i < 16; i++) {

							sbits = sbits + binaryTow(buffer[i], 8);

						}
						sbits = sbits.substring(1);
						// getTen cuts signlen groups of 8 bits, with a final group of 7. For
						// signlen 16 that uses all 127 bits; for signlen 8 only the first 63. Each
						// group becomes a four-character octal escape appended after the initial
						// null. The escapes then replace the first signlen characters of the
						// message.
						int[] cc = new int[signlen];
						cc = getTen(sbits, signlen);
						for (int c = 0; c < signlen; c++) {
							bitGroup = tenToEight(cc[c]);
							fmSignName += bitGroup;

						}

						if (message != null && fmSignName.length() > 4 && message.length() > signlen) {
							message = fmSignName.substring(4) + message.substring(signlen);
						}
					}
				}
			}
			
			TrcLog.log("dataFmt.log", message);

		} catch (Exception e) {
			// On failure, the exception text itself goes on to be escaped and returned as the
			// message.
			message = e.toString();
			e.printStackTrace(BaseLog.getExpOut());
			TrcLog.log("DataException.log", message);
			new ErrLog().errlog("10000", new Object[]{message});

		} finally {
			if (epId != null) {
				DataPoolManager.restoreEpId(epId);
				GVarContainer.clearVar();

			}
			if (cpId != null) {
				DataPoolManager.restoreEpId(cpId);
				GVarContainer.clearVar();
			}

		}
		System.out.println(name);
		System.out.println(message);
		if (message != null) {
			String frist = message.substring(0, 2);
			String soap = null;
			// A header up to the first "\">" (SOAP envelope) or up to "?>" (XML declaration) is
			// kept unescaped. Only the text after it goes through getMessage.
			if (frist.equals("<S")) {
				String[] start =  message.split("\\\">", 2);
				endMessage = start[0] + "\">" + getMessage(start[1]);
				
			} else if (frist.equals("<?")) {
				String[] start =  message.split("\\?>");
				endMessage = start[0] + "?>" +getMessage(start[1]);

			} else {
				endMessage = getMessage(message);
			}

		}
		return endMessage;

	}
	/**
	* @Description: 处理动态组包的数据中的特殊字符，如'\t' '\r' '\n'
	* @param message
	* @return    String
	*/
	public static String getMessage(String message) {
		String M_Str="\\";
		String result = "";
		String bits = "";
		for (int i = 0; i < message.length(); i++) {
			int code = message.charAt(i);
			// Codes 0 to 32 and 127 become a backslash plus three octal digits: '\n' (10) gives
			// "\012" and a space gives "\040". Every other character is copied unchanged.
			if ((0 <= code && code <= 32) || code == 127) {
				char ee = (char) code;
				bits = tenToEight(ee);
			} else {
				bits = message.substring(i, i + 1);
			}
			result += bits;

		}
		return result;
	}
	public static String tenToEight(int ee) {
		// Pads to at least three octal digits: 0 gives "\000", 9 gives "\011" and 127 gives
		// "\177". Values of 512 or more keep all their digits.
		String bits = Integer.toOctalString(ee);
		if (bits.length() == 2) {
			bits = "\\0" + bits;

		} else if (bits.length() == 1) {
			bits = "\\00" + bits;
		} else {
			bits = "\\" + bits;
		}

		return bits;
	}

	/**
	 * Emits the low len bits of n, highest first. Byte 5 with len 8 gives "00000101", and byte -1
	 * gives "11111111".
	 */
	public static String binaryTow(byte n, int len) {
		String bit = "";
		for (int a = len - 1; a >= 0; a--) {
			bit += (n >> a) & 1;
		}
		return bit;
	}

	/**
	 * Requires bits to hold at least signlen*8-1 characters. For example, signlen 2 parses bits
	 * 0-7 as the first group and bits 8-14 as the last, each read in base 2.
	 */
	public static int[] getTen(String bits, int signlen) {
		int[] cc = new int[signlen];
		String group = null;
		for (int a = 0; a < signlen; a++) {
			if (a < signlen - 1) {
				group = bits.substring(a * 8, a * 8 + 8);

			} else {
				group = bits.substring(a * 8, a * 8 + 7);
			}

			cc[a] = Integer.valueOf(group, 2);

		}
		return cc;
	}


}
