/*
 * Parses and builds messages in which each field is written as a tag, an optional length and a
 * value, with the part order and the delimiters taken from a Sign resource. initFormat must run
 * first: it keeps the configured Format as the base format, loads the Sign, fixes the part order
 * in the signType array and installs a derived variable-length Format that shares the base item
 * list. On parse, beforeParseItem reads parts in that order until a tag matches a base item,
 * skipping unknown or ignored tags, and records each match by sign name so afterParse can add
 * empty fields for absent items. On build, beforeBuildItem walks the base items in order and pack
 * writes each value's parts back out in the same order.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;
import com.seltaza.starring.util.StringTool;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SignHttpMessageFormat extends FlowTypeMessageFormat {
	/**
	 * Parts that make up one field; the signType array on formatParam holds them in the order they
	 * appear in the message.
	 */
	public enum SignType {
		TAG,LEN,VALUE
	}

	/**
	 * Trace log file name, shared by every instance.
	 */
	private static String trcLogName = SignHttpMessageFormat.class.getSimpleName() + ".log";

	/**
	 * Must run before any parse or build call, since the other methods read the sign, base format,
	 * root element and part order it stores on formatParam.
	 */
	public void initFormat(FormatParam formatParam) {
		Format format = formatParam.getFormat();
		formatParam.setBaseFormat(formatParam.getFormat());
		Sign sign = (Sign)PoolOperate.getResData(PoolOperate.SIGN, format.getSignName());
		formatParam.setSign(sign);
		formatParam.setRootElem(getDataElement(sign.getElemName()));
		// Tag control gives TAG then VALUE, so with no LEN part values can only be split by a data
		// delimiter; LENTAG puts the length before the tag; every other control type uses TAG,
		// LEN, VALUE.
		if(sign.getCtrlType()==SystemParameter.SIGN_CTRLTYPE_TAG){
			formatParam.setSignType(new SignType[2]);
			formatParam.getSignType()[0] = SignType.TAG;
			formatParam.getSignType()[1] = SignType.VALUE;
		}else if(sign.getCtrlType()==SystemParameter.SIGN_CTRLTYPE_LENTAG){
			formatParam.setSignType(new SignType[3]);
			formatParam.getSignType()[0] = SignType.LEN;
			formatParam.getSignType()[1] = SignType.TAG;
			formatParam.getSignType()[2] = SignType.VALUE;
		}else{
			formatParam.setSignType(new SignType[3]);
			formatParam.getSignType()[0] = SignType.TAG;
			formatParam.getSignType()[1] = SignType.LEN;
			formatParam.getSignType()[2] = SignType.VALUE;
		}
		// The derived format copies the base settings but takes the element name and length
		// settings from the Sign, drops any length delimiter and marks itself variable length; its
		// item list is the same object as the base one, so item counts agree.
		Format newFormat = new Format();
		newFormat.setBitMapType(format.getBitMapType());
		newFormat.setBuildExpr(format.getBuildExpr());
		newFormat.setComment(format.getComment());
		newFormat.setCompress(format.isCompress());
		newFormat.setElemName(sign.getElemName());
		newFormat.setEncoding(format.getEncoding());
		newFormat.setFmtDesc(format.getFmtDesc());
		newFormat.setFmtName(format.getFmtName());
		newFormat.setFmtType(format.getFmtType());
		newFormat.setLengthBytes(sign.getLengthBytes());
		newFormat.setLengthDlmt(null);
		newFormat.setLengthBuildExpr(sign.getLengthBuildExpr());
		newFormat.setLengthParseExpr(sign.getLengthParseExpr());
		newFormat.setParseExpr(format.getParseExpr());
		newFormat.setSignName(format.getSignName());
		newFormat.setVarityLen(true);
		newFormat.setItemList(format.getItemList());
		formatParam.setFormat(newFormat);
	}

	@Override
	public boolean checkFormat(FormatParam formatParam) {
		// A null sign, as before initFormat has set one, gives false.
		if(formatParam.getFormat().getFmtType() == SystemParameter.FORMAT_FMTTYPE_SIGN 
				&& formatParam.getSign()!=null 
				&& formatParam.getSign().getSignType() == SystemParameter.SIGNTYPE_XHTTP){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// The item index counts matched fields; the processed map, keyed by sign name, is what
		// afterParse checks for absent items.
		formatParam.setItemIndex(0);
		formatParam.setProccessed(new HashMap<String,FormatItem>());
		return true;
	}

	@Override
	protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam) throws BaseException {
		//报文中未出现的数据元素以空字段加入到根节点中
		for(FormatItem item:formatParam.getBaseFormat().getItemList()){
			// Ignored items and items already matched during parsing need no filler.
			if(item.isItemIgnr()){
				continue;
			}
			if(formatParam.getProccessed().containsKey(item.getItemSignName())){
				continue;
			}
			// An absent item whose isNotNull() is false stops the parse with error 11008; only the
			// others get an empty field.
			if(!item.isNotNull()){
				throw new BaseException("11008",new Object[]{item.getItemSignName()});
			}
			SignItem target = null;
			String elemName = null;
			// The sign item with the same sign name supplies the data element name used to look up
			// the field definition in the root element.
			for(SignItem sitem:formatParam.getSign().getItemList()){
				if(sitem.getItemSignName().equals(item.getItemSignName())){
					target = sitem;
					elemName = sitem.getElemName();
					break;
				}
			}
			if(target==null){
				throw new BaseException("10004",new Object[]{"SignName",item.getItemSignName()});
			}
			TrcLog.log(trcLogName, "ItemSignName-----"+item.getItemSignName()+"-----ElemName-----"+item.getElemName());
			DataElemItem elemItem = formatParam.getRootElem().getItemList().get(elemName);
			if(elemItem == null){
				throw new BaseException("10004",new Object[]{"DataElemItem",elemName});
			}
			// The field is built from the element definition alone, so it carries no parsed data.
			FieldSDO field = new FieldSDO(elemItem);
			root.set(field.getElementName(), field);
		}
	}

	@Override
	protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// At an index equal to the item count no further field is read and null is returned.
		int itemIndex = formatParam.getItemIndex();
		Format format = formatParam.getFormat();
		if(itemIndex==format.getItemList().size()){
			return null;
		}
		ItemInfo info = new ItemInfo();
		// Length stays -1 until a LEN part is read, so the VALUE branch can tell a known length
		// from none.
		int length = -1;
		info.item = null;
		// Each pass reads one whole field, part by part in signType order; passes repeat over
		// unknown or ignored tags until one matches or the input runs out, in which case info is
		// returned with a null item.
		while(inBuffer.getLength()>0&&info.item==null){
			for(SignType type:formatParam.getSignType()){
				if(type == SignType.TAG){
					String name = null;
					if(!StringTool.isNullOrEmpty(formatParam.getSign().getSignDlmt())){
						try {
							name = new String(unpackByDlmt(inBuffer,formatParam.getSign().getSignDlmt().getBytes("iso8859-1")).getAllData());
						} catch (UnsupportedEncodingException e) {
							throw new BaseException("10004", e, new Object[]{"Sign.SignDlmt",formatParam.getSign().getSignDlmt()});
						}
						TrcLog.log(trcLogName, "Name-----"+name);
						// An empty tag ends this pass early, leaving its LEN and VALUE parts for
						// nothing; the next pass starts again with TAG.
						if(StringTool.isNullOrEmpty(name)){
							break;
						}
					}
					FormatItem target = null;
					// Tags are matched against getName() of the base items, while sign items are
					// matched afterwards by sign name.
					for(FormatItem item:formatParam.getBaseFormat().getItemList()){
						if(item.getName().equals(name)){
							target=item;
							break;
						}
					}
					if(target==null){
						//继续查找
						info.item = null;
					}else{
						// An ignored tag still has its length and value consumed by the later
						// parts of this pass, with no item, so another pass follows.
						if(target.isItemIgnr()){
							info.item = null;
							continue;
						}
						if(target.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM){
							throw new BaseException("10004",new Object[]{"ItemType",target.getItemType()});
						}
						// A fresh item is assembled from the sign item whose sign name equals the
						// tag, taking element name and description from the sign item and the rest
						// from the base item.
						info.item = new FormatItem();
						for(SignItem sitem:formatParam.getSign().getItemList()){
							if(sitem.getItemSignName().equals(target.getName())){
								info.item.setItemSignName(sitem.getItemSignName());
								info.item.setElemName(sitem.getElemName());
								info.item.setAsciiFlag(target.isAsciiFlag());
								info.item.setDecLocale(target.getDecLocale());
								info.item.setEnCoding(target.getEnCoding());
								info.item.setItemBuildExpr(target.getItemBuildExpr());
								info.item.setItemDesc(sitem.getItemDesc());
								info.item.setItemIgnr(target.isItemIgnr());
								info.item.setItemParseExpr(target.getItemParseExpr());
								info.item.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
								info.item.setNotNull(target.isNotNull());
								info.item.setConstData(target.getConstData());
								// Only set when LEN came before TAG and read a zero length.
								if(length==0){
									info.item.setItemFill("0");
								}
								break;
							}
						}
						// A missing sign item leaves the element name empty, which is rejected
						// here.
						if(StringTool.isNullOrEmpty(info.item.getElemName())){
							throw new BaseException("10004",new Object[]{"ElemName","null"});
						}
					}
				}else if(type == SignType.LEN){
					String len = null;
					// Without a length delimiter the length is a fixed field of lengthBytes bytes
					// with '0' fill; for example, with lengthBytes 4 the bytes 0012 give 12, and
					// an empty result after removing fill is read as 0.
					if(StringTool.isNullOrEmpty(formatParam.getSign().getLengthDlmt())){
						IBuffer buffer = unpackByFixLength(inBuffer, Integer.toString(formatParam.getSign().getLengthBytes()), formatParam);
						buffer = decodingFixLength(buffer, (byte)'0', SystemParameter.FORMAT_ITEMADJ_RIGHT);
						// Reached with an item only when TAG came before LEN; in LENTAG order the
						// TAG branch handles the fill instead.
						if(info.item!=null){
							 info.item.setItemFill("0");
						}
						len = new String(buffer.getAllData().length==0?new byte[]{'0'}:buffer.getAllData());
					}else{
						try {
							len = new String(unpackByDlmt(inBuffer,formatParam.getSign().getLengthDlmt().getBytes("iso8859-1")).getAllData());
						} catch (UnsupportedEncodingException e) {
							throw new BaseException("10004", e, new Object[]{"Sign.LengthDlmt",formatParam.getSign().getLengthDlmt()});
						}
					}
					// A length parse expression, when configured, turns the raw text into the
					// length instead of Integer.parseInt.
					if(StringTool.isNullOrEmpty(formatParam.getSign().getLengthParseExpr())){
						length = Integer.parseInt(len);
					}else{
						length = parseItemLengthDispose(formatParam.getSign().getLengthParseExpr(), len.getBytes(), formatParam);
					}
				}else{//VALUE
					if(info.item!=null){
						// With no data delimiter the value is exactly length bytes, which requires
						// an earlier LEN part; a short buffer raises 11010.
						if(StringTool.isNullOrEmpty(formatParam.getSign().getDataDlmt())){
							if(length<0){
								throw new BaseException("10004",new Object[]{"DataDlmt","null"});
							}
							// The skip after getBuffer moves the input past the value bytes taken
							// here.
							info.buffer = inBuffer.getBuffer(length);
							if(info.buffer==null||info.buffer.getLength()<length){
								throw new BaseException("11010");
							}
							inBuffer.skip(length);
						}else{
							try {
								info.buffer = unpackByDlmt(inBuffer,formatParam.getSign().getDataDlmt().getBytes("iso8859-1"));
							} catch (UnsupportedEncodingException e) {
								throw new BaseException("10004", e, new Object[]{"Sign.DataDlmt",formatParam.getSign().getDataDlmt()});
							}
						}
						// With both a length and a data delimiter, the delimited value must still
						// be exactly length bytes.
						if(length>=0){
							if(info.buffer.getSize()!=length){
								throw new BaseException("11010");
							}
						}
					}else{
						// An unmatched tag's value is skipped by reading up to the data delimiter,
						// or by its length when the sign has no data delimiter.
						if(StringTool.isNullOrEmpty(formatParam.getSign().getDataDlmt())){
							if(length<0){
								throw new BaseException("10004",new Object[]{"DataDlmt","null"});
							}
							inBuffer.skip(length);
						}else{
							try {
								info.buffer = unpackByDlmt(inBuffer,formatParam.getSign().getDataDlmt().getBytes("iso8859-1"));
							} catch (UnsupportedEncodingException e) {
								throw new BaseException("10004", e, new Object[]{"Sign.DataDlmt",formatParam.getSign().getDataDlmt()});
							}
						}
					}
				}
			}
		}
		// Only matched items are recorded, keyed by sign name, so a repeated tag replaces the
		// earlier entry.
		if(info.item!=null){
			TrcLog.log(trcLogName, "ItemSignName-----"+info.item.getItemSignName());
			formatParam.getProccessed().put(info.item.getItemSignName(), info.item);
		}
		return info;
	}
	
	@Override
	protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// Returns true up to and including an index equal to the item count; at that index
		// beforeParseItem returns null instead of reading.
		int itemIndex = formatParam.getItemIndex();
		itemIndex++;
		formatParam.setItemIndex(itemIndex);
		Format format = formatParam.getFormat();
		if(itemIndex<= format.getItemList().size()){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
			int expectSize) throws BaseException {
		// Sub formats cannot be nested in this HTTP-like format; building rejects them the same
		// way.
		throw new BaseException("10004",new Object[]{"ItemType","SubFormat,类HTTP格式中不能嵌套任何类型的子格式"});
	}

	@Override
	protected IBuffer unpack(FormatItem item, IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// beforeParseItem has already cut out the value bytes, so unpack and decoding pass them
		// through unchanged.
		return inBuffer;
	}
	
	@Override
	protected IBuffer decoding(FormatItem item, IBuffer inBuffer) throws BaseException {
		return inBuffer;
	}

	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// Building walks the base item list by index; the processed map is used only when parsing.
		formatParam.setItemIndex(0);
		formatParam.setProccessed(null);//序列化时procced无效
	}

	@Override
	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		return outBuffer;
	}

	@Override
	protected ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam) throws BaseException {
		ItemInfo info = null;
		SignItem sitem = null;
		// Ignored items are skipped by advancing the shared index, so afterBuildItem's increment
		// then moves past the item returned here; null is returned when no item is left.
		while(formatParam.getItemIndex() < formatParam.getBaseFormat().getItemList().size()){
			FormatItem item = formatParam.getBaseFormat().getItemList().get(formatParam.getItemIndex());
			if(item.isItemIgnr()){
				formatParam.setItemIndex(formatParam.getItemIndex()+1);
				continue;
			}
			if(item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM){
				throw new BaseException("10004",new Object[]{"ItemType",item.getItemType()});
			}
			for(SignItem s:formatParam.getSign().getItemList()){
				if(s.getItemSignName().equals(item.getItemSignName())){
					sitem = s;
					break;
				}
			}
			if(sitem==null){
				throw new BaseException("10004",new Object[]{"SignName",item.getItemSignName()});
			}
			// The returned item mirrors the one built during parsing, and its buffer starts empty.
			info = new ItemInfo();
			info.buffer = new LinkedByteBuffer();
			info.item = new FormatItem();
			info.item.setItemSignName(sitem.getItemSignName());
			info.item.setElemName(sitem.getElemName());
			info.item.setAsciiFlag(item.isAsciiFlag());
			info.item.setDecLocale(item.getDecLocale());
			info.item.setEnCoding(item.getEnCoding());
			info.item.setItemBuildExpr(item.getItemBuildExpr());
			info.item.setItemDesc(sitem.getItemDesc());
			info.item.setItemIgnr(item.isItemIgnr());
			info.item.setItemParseExpr(item.getItemParseExpr());
			info.item.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
			info.item.setNotNull(item.isNotNull());
			info.item.setConstData(item.getConstData());
			break;
		}
		return info;
	}
	
	@Override
	protected boolean afterBuildItem(CompSDO root, ItemInfo info, FormatParam formatParam)
			throws BaseException {
		// Unlike parsing, the bound excludes the item count itself, since the index here points at
		// a real item.
		formatParam.setItemIndex(formatParam.getItemIndex()+1);
		if(formatParam.getItemIndex()<formatParam.getBaseFormat().getItemList().size()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected boolean beforeBuildSubFmt(FormatItem item,
			IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer)
			throws BaseException {
		throw new BaseException("10004",new Object[]{"ItemType","SubFormat"});
	}

	@Override
	protected IBuffer encoding(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// Values are written as they are; all framing of tag, length and delimiters happens in
		// pack.
		return outBuffer;
	}

	@Override
	protected IBuffer pack(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// A null value is an error when isNotNull() is false; otherwise the field is left out
		// entirely.
		if(outBuffer == null){
			if(!item.isNotNull()){
				throw new BaseException("11008",new Object[]{item.getElemName()});
			}else{
				return new LinkedByteBuffer();
			}
		}
		// An empty value writes nothing, not even its tag, unless the item asks for a null tag.
		if(outBuffer.getAllData().length==0&&!item.isBuildNullTag()){
			return new LinkedByteBuffer();
		}
		IBuffer buffer = new LinkedByteBuffer();
		outBuffer.reset();
		// Parts are written in the same signType order used for parsing, each into its own buffer,
		// and then concatenated.
		for(SignType type:formatParam.getSignType()){
			IBuffer itemBuffer = new LinkedByteBuffer();
			if(type == SignType.TAG){
				// The tag is the sign name in the platform default charset, while delimiters are
				// converted as ISO-8859-1.
				itemBuffer.write(item.getItemSignName().getBytes());
				if(!StringTool.isNullOrEmpty(formatParam.getSign().getSignDlmt())){
					try {
						itemBuffer = packByDlmt(itemBuffer, formatParam.getSign().getSignDlmt().getBytes("iso8859-1"));
					} catch (UnsupportedEncodingException e) {
						throw new BaseException("10004", e, new Object[]{"Sign.SignDlmt",formatParam.getSign().getSignDlmt()});
					}
				}
			}else if(type == SignType.LEN){
				// The length is the value's byte count in decimal, so a 12-byte value gives 12,
				// unless a length build expression computes it.
				if(StringTool.isNullOrEmpty(formatParam.getSign().getLengthBuildExpr())){
					itemBuffer.write(Integer.toString(outBuffer.getSize()).getBytes());
				}else{
					itemBuffer.write(buildItemLengthDispose(formatParam.getSign().getLengthBuildExpr(), outBuffer.getAllData(), outBuffer.getSize(), formatParam));
				}
				// Without a length delimiter the text is fitted to lengthBytes with '0' fill,
				// matching the fixed-length read in beforeParseItem.
				if(StringTool.isNullOrEmpty(formatParam.getSign().getLengthDlmt())){
					itemBuffer = encodingFixLength(itemBuffer, Integer.toString(formatParam.getSign().getLengthBytes()), (byte) '0', SystemParameter.FORMAT_ITEMADJ_RIGHT, formatParam, item);
				}else{
					try {
						itemBuffer = packByDlmt(itemBuffer, formatParam.getSign().getLengthDlmt().getBytes("iso8859-1"));
					} catch (UnsupportedEncodingException e) {
						throw new BaseException("10004", e, new Object[]{"Sign.LengthDlmt",formatParam.getSign().getLengthDlmt()});
					}
				}
			}else{
				itemBuffer.write(outBuffer);
				if(!StringTool.isNullOrEmpty(formatParam.getSign().getDataDlmt())){
					try {
						itemBuffer = packByDlmt(itemBuffer, formatParam.getSign().getDataDlmt().getBytes("iso8859-1"));
					} catch (UnsupportedEncodingException e) {
						throw new BaseException("10004", e, new Object[]{"Sign.DataDlmt",formatParam.getSign().getDataDlmt()});
					}
				}
			}
			buffer.write(itemBuffer);
		}
		return buffer;
	}
	
	private byte[] buildItemLengthDispose(String expr, byte[] data, int length, FormatParam formatParam) throws BaseException {
		// The value bytes and their count are placed in the data pool under this format group's
		// __ITEMDATA and __ITEMDATA_LENGTH entries, where the expression can read them.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		
		EPOper.put(epId,
				new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].").append("__ITEMDATA").append("[0]").toString(), data);
		EPOper.put(epId,
				new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].").append("__ITEMDATA_LENGTH").append("[0]").toString(), length);
		
		Object ret = Expr.calc(expr, epId, groupId);
		// A null result fails with 10004, as does any type not handled below.
		if(ret==null){
			throw new BaseException("10004",new Object[]{"LenDataBuildExpr",expr});
		}
		if(ret instanceof Short){
			return Integer.toString((Short)ret).getBytes();
		}else if(ret instanceof Integer){
			return Integer.toString((Integer)ret).getBytes();
		}else if(ret instanceof Long){
			// Long, Float and Double are narrowed through intValue, so a Double of 12.7 gives the
			// text 12.
			return Integer.toString(((Long)ret).intValue()).getBytes();
		}else if(ret instanceof Float){
			return Integer.toString(((Float)ret).intValue()).getBytes();
		}else if(ret instanceof Double){
			return Integer.toString(((Double)ret).intValue()).getBytes();
		}else if(ret instanceof String){
			return ((String)ret).getBytes();
		}else if(ret instanceof byte[]){
			return (byte[])ret;
		}else{
			throw new BaseException("10004",new Object[]{"LenDataBuildExpr",expr});
		}
	}
}
