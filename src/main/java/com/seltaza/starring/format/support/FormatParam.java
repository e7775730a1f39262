/*
 * Holds the state that the format handlers pass between their parse and build hooks during one
 * format pass: the register, serializer, current format and parent item, the data-pool id, the
 * group index and the logger. Handlers also keep their own working state here. The 8583 handler
 * keeps the original format, its sign, a per-field list and a cursor. The JSON handler keeps the
 * root data element and a map of names already handled. The accessors do no checks, so callers
 * must set whatever a handler reads before invoking it.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.ISerialization;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.sign.Sign;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报文格式处理时所需要的参数全部经此类传递
 */
public class FormatParam {
	
	private IFormatRegister formatRegister = null;
	private ISerialization serialization = null;
	private Format format = null;
	/**
	 * Parent item of a nested format; when it is parent-level, the no-root JSON handler writes no
	 * braces of its own.
	 */
	private FormatItem pareFormatItem = null;
	private String epId = null;
	/**
	 * Record index used in data-pool paths such as sign element[groupId].item element[0].
	 */
	private int groupId = 0;
	private String formatName;
	private String fileName;
	private FmtLog logger;
	
	
	/**
	 * The format as configured before Sign8583MessageFormat.initFormat replaces the current format
	 * with one derived from the sign; sign items are matched against its items by sign name.
	 */
	private Format baseFormat = null;
	private Sign sign = null;
	/**
	 * Fields present in the current 8583 bitmap, in sign order; itemIndex is the cursor, which the
	 * before hooks reset to 0 and each after-item hook advances by one.
	 */
	private List<Sign8583MessageFormat.Format_Sign> itemList = null;
	private int itemIndex = 0;
	private DataElement rootElem;
	/**
	 * Names the JSON handler has already seen; it is cleared before each parse, and afterParse
	 * checks only items missing from it.
	 */
	private Map<String, FormatItem> proccessed = new HashMap<String, FormatItem>();
	private SignHttpMessageFormat.SignType[] signType;
	
	private boolean isBuilderPrefix;
	/**
	 * Appends rather than replaces; nothing here resets the stream, so data accumulates for the
	 * life of the object.
	 */
	public void setBufferData(byte[] b)
	{ 
		os.write(b, 0, b.length);
	}
	public byte[] getBufferData()
	{ 
		return os.toByteArray(); 
	} 
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public boolean isRootFlag() {
		return rootFlag;
	}
	public void setRootFlag(boolean rootFlag) {
		this.rootFlag = rootFlag;
	}
	private boolean rootFlag = false;
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	
	private String nameSpace;
	private String nameSpaceNS;
	
	
	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	public String getNameSpaceNS() {
		return nameSpaceNS;
	}
	public void setNameSpaceNS(String nameSpaceNS) {
		this.nameSpaceNS = nameSpaceNS;
	}
	
	
	
	public IFormatRegister getFormatRegister() {
		return formatRegister;
	}
	public void setFormatRegister(IFormatRegister formatRegister) {
		this.formatRegister = formatRegister;
	}
	public ISerialization getSerialization() {
		return serialization;
	}
	public void setSerialization(ISerialization serialization) {
		this.serialization = serialization;
	}
	public Format getFormat() {
		return format;
	}
	public void setFormat(Format format) {
		this.format = format;
	}
	public FormatItem getPareFormatItem() {
		return pareFormatItem;
	}
	public void setPareFormatItem(FormatItem pareFormatItem) {
		this.pareFormatItem = pareFormatItem;
	}
	public String getEpId() {
		return epId;
	}
	public void setEpId(String epId) {
		this.epId = epId;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public String getFormatName() {
		return formatName;
	}
	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}
	public FmtLog getLogger() {
		return logger;
	}
	public void setLogger(FmtLog logger) {
		this.logger = logger;
	}
	public Format getBaseFormat() {
		return baseFormat;
	}
	public void setBaseFormat(Format baseFormat) {
		this.baseFormat = baseFormat;
	}
	public Sign getSign() {
		return sign;
	}
	public void setSign(Sign sign) {
		this.sign = sign;
	}
	public List<Sign8583MessageFormat.Format_Sign> getItemList() {
		return itemList;
	}
	public void setItemList(List<Sign8583MessageFormat.Format_Sign> itemList) {
		this.itemList = itemList;
	}
	public int getItemIndex() {
		return itemIndex;
	}
	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}
	public DataElement getRootElem() {
		return rootElem;
	}
	public void setRootElem(DataElement rootElem) {
		this.rootElem = rootElem;
	}
	public Map<String, FormatItem> getProccessed() {
		return proccessed;
	}
	public void setProccessed(Map<String, FormatItem> proccessed) {
		this.proccessed = proccessed;
	}
	public SignHttpMessageFormat.SignType[] getSignType() {
		return signType;
	}
	public void setSignType(SignHttpMessageFormat.SignType[] signType) {
		this.signType = signType;
	}
	public boolean isBuilderPrefix() {
		return isBuilderPrefix;
	}
	public void setBuilderPrefix(boolean isBuilderPrefix) {
		this.isBuilderPrefix = isBuilderPrefix;
	}
	
	
}
