/*
 * Reads and writes ISO 8583-style messages whose fields are selected by a bitmap, driven by a Sign
 * that lists up to 127 field definitions. initFormat runs first: it keeps the configured format as
 * the base and installs a derived format that takes its element and length settings from the sign.
 * beforeParse and beforeBuild then turn the bitmap into a list of per-field FormatItems stored in
 * FormatParam. Each item combines content settings from the matching base item with layout
 * settings from the sign item. The item hooks hand these items out one at a time through
 * itemIndex, and nested sub-formats are rejected in both directions.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;

import java.util.ArrayList;
import java.util.Arrays;

public class Sign8583MessageFormat extends FlowTypeMessageFormat {

	private static String trcLogName = Sign8583MessageFormat.class.getSimpleName()+".log";
	/**
	 * Zero string used to left-pad the binary text of each byte to eight digits.
	 */
	private static final String BITMAP_FORMAT = "00000000";

	/**
	 * Pairs one sign field with the FormatItem used for it; index is the field's position in the
	 * sign list, so its bitmap bit is index + 1, and need records whether a base item carries that
	 * sign name.
	 */
	public class Format_Sign {
		public int index = 0;
		public FormatItem fitem = null;
		public SignItem sign = null;
		public boolean need = false;
	}
	
	/**
	 * The sign is looked up in the resource pool by the format's sign name. The derived format has
	 * no length delimiter and a variable length, and it takes its element name, length bytes and
	 * length expressions from the sign, while the other settings are copied from the original
	 * format.
	 */
	public void initFormat(FormatParam formatParam) {
		Format format = formatParam.getFormat();
		formatParam.setBaseFormat(format);
		Sign sign = (Sign) PoolOperate.getResData(PoolOperate.SIGN, format.getSignName());
		formatParam.setSign(sign);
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
		formatParam.setFormat(newFormat);
	}

	@Override
	public boolean checkFormat(FormatParam formatParam) {
		if (formatParam.getFormat().getFmtType() == SystemParameter.FORMAT_FMTTYPE_SIGN
				&& null != formatParam.getSign() && formatParam.getSign().getSignType() == SystemParameter.SIGNTYPE_8583
				&& formatParam.getSign().getItemList().size() <= 127) {
			return true;
		}

		return false;
	}

	/**
	 * Bits are counted from the most significant bit of mapA[0], and indexes of 64 and up fall
	 * into mapB. For example, index 9 tests 0x40 in mapA[1], and index 70 tests 0x02 in mapB[0]; a
	 * null mapB reads as all zeros.
	 */
	private boolean isTrue(final int index, final byte[] mapA,
			final byte[] mapB) {
		int i = index % 8;
		int size = index / 8;
		if (size < 8)
			return ((mapA[size] >> (7 - i)) & 1) == 1;
		if (null == mapB)
			return false;
		return ((mapB[size - 8] >> (7 - i)) & 1) == 1;
	}

	/**
	 * Uses the same bit numbering as isTrue; setting index 9 ORs 0x40 into mapA[1], and bits past
	 * 63 are dropped when mapB is null.
	 */
	private void setMap(int index, boolean value, byte[] mapA, byte[] mapB) {
		int i = index % 8;
		int size = index / 8;
		byte flag = (byte) (1 << (7 - i));
		if (size < 8) {
			if (value)
				mapA[size] |= flag;
			else
				mapA[size] |= ~flag;
		} else {
			if (null == mapB)
				return;
			if (value)
				mapB[size - 8] |= flag;
			else
				mapB[size - 8] |= ~flag;
		}
	}

	// 读取位图，并按位图中置位的域生成待解析的报文项列表
	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();

		// The first 8 bytes are always the primary map; bit 0 set means a second 8-byte map for
		// bits 64 to 127 follows.
		byte[] mapA = inBuffer.read(8);
		byte[] mapB = null;
		formatParam.setItemList(new ArrayList<Format_Sign>());
		if (isTrue(0, mapA, null))
			mapB = inBuffer.read(8);
		formatParam.getLogger().bitmapLog(mapA, mapB);
		
		// The expected static maps are computed from the sign on first use and cached on the
		// working format; any difference raises 11012, and the secondary map is compared only when
		// bit 0 is set.
		if (format.getBitMapType() == SystemParameter.FORMAT_BITMAPTYPE_STATIC) {
			byte[] sMapA = formatParam.getFormat().getMapA();
			if(null == sMapA){
				formatParam.getFormat().setStaticMap(formatParam.getSign());
				sMapA = formatParam.getFormat().getMapA();
			}
			byte[] sMapB = formatParam.getFormat().getMapB();
			if (!Arrays.equals(sMapA, mapA)) {
				throw new BaseException("11012");
			}
			if (isTrue(0, mapA, mapB) && !Arrays.equals(sMapB, mapB)) {
				throw new BaseException("11012");
			}
		}
		TrcLog.log(trcLogName, "位图：" + getMapToString(mapA, true)
				+ getMapToString(mapB, true), new Object[0]);
		for (int i = 0; i < formatParam.getSign().getItemList().size(); i++) {
			if (isTrue(i + 1, mapA, mapB)) {
				Format_Sign item = new Format_Sign();
				item.index = i;
				item.sign = formatParam.getSign().getItemList().get(i);
				// Only non-ignored base items can match here, which differs from beforeBuild.
				for (FormatItem fitem : formatParam.getBaseFormat()
						.getItemList()) {
					if (item.sign.getName().equals(fitem.getItemSignName())
							&& !fitem.isItemIgnr()) {
						item.fitem = fitem;
						item.need = true;
						break;
					}
				}
				if (null == item.fitem)
					item.need = false;

				// A fresh FormatItem is built so that the shared base item stays unchanged. A
				// field with no base item is still listed but flagged ignored. decLocale goes
				// through Integer.parseInt, so a non-numeric sign value throws
				// NumberFormatException.
				FormatItem fitem = new FormatItem();
				fitem.setElemName(item.sign.getElemName());
				if (null != item.fitem) {
					if(item.fitem.getItemType() != SystemParameter.FORMAT_ITEMTYPE_ITEM)
					{
						throw new BaseException("10004",new Object[]{"ItemType",item.fitem.getItemType()});
					}
					fitem.setEnCoding(item.fitem.getEnCoding());
					fitem.setItemDesc(item.fitem.getItemDesc());
					fitem.setSubExpr(item.fitem.getSubExpr());
					fitem.setSubName(item.fitem.getSubName());
					fitem.setSubNodeName(item.fitem.getSubNodeName());
					fitem.setRecNum(item.fitem.getRecNum());
					fitem.setNotNull(item.fitem.isNotNull());
				} else {
					fitem.setEnCoding(null);
					fitem.setItemDesc(item.sign.getItemDesc());
				}
				fitem.setItemIgnr(!item.need);
				fitem.setAsciiFlag(item.sign.isAsciiFlag());
				fitem.setDecLocale(Integer.parseInt(item.sign.getDecLocale()));
				fitem.setFixFlag(item.sign.isFixFlag());
				fitem.setItemFill(item.sign.getItemFill());
				fitem.setItemAdj(item.sign.getItemAdj());
				fitem.setLenDataFlag(item.sign.isLenDataFlag());
				fitem.setLenDataBytes(item.sign.getLengthBytes());
				fitem.setLenDataBuildExpr(item.sign.getLenDataBuildExpr());
				fitem.setLenDataParseExpr(item.sign.getLenDataParseExpr());
				fitem.setLengthExpr(item.sign.getLengthExpr());
				fitem.setItemParseExpr(item.sign.getParseExpr());
				fitem.setItemBuildExpr(item.sign.getBuildExpr());
				fitem.setItemDlmt(null);
				fitem.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
				item.fitem = fitem;

				TrcLog.log(trcLogName, "ElemName---" + item.sign.getElemName()
						+ "---报文项中不存在-----" + !item.need, new Object[0]);

				formatParam.getItemList().add(item);
			}
		}

		// With a static map, the number of set fields must equal the base format's item count,
		// ignored items included.
		if (format.getBitMapType() == SystemParameter.FORMAT_BITMAPTYPE_STATIC
				&& formatParam.getItemList().size() != formatParam
						.getBaseFormat().getItemList().size()) {
			TrcLog.log(trcLogName, "位图个数---" + formatParam.getItemList().size()
					+ "---报文项个数-----"
					+ formatParam.getBaseFormat().getItemList().size(), new Object[0]);
			throw new BaseException("11012");
		}

		formatParam.setItemIndex(0);
		return true;
	}

	@Override
	protected AbstractBufferFormat.ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		AbstractBufferFormat.ItemInfo info = null;
		// Returns null once every listed field has been handed out; each field is read directly
		// from the input buffer.
		if(formatParam.getItemIndex() < formatParam.getItemList().size() )
		{
			info =new AbstractBufferFormat.ItemInfo();
			info.buffer = inBuffer;
			info.item = formatParam.getItemList().get(formatParam.getItemIndex()).fitem;
		} 
		return info;
	}
	
	@Override
	protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		int itemIndex = formatParam.getItemIndex();
		// With 3 listed fields, the third call sets the index to 3 and returns false.
		formatParam.setItemIndex(++itemIndex);
		
		if(itemIndex < formatParam.getItemList().size()){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem,
			IBuffer inBuffer, int expectSize) throws BaseException {
		throw new BaseException("10004",new Object[]{"ItemType",
				"SubFormat,8583格式中不能嵌套任何类型的子格式"});
	}

	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// mapB always exists here, so bits 64 to 127 are recorded even when the secondary map is
		// not written in the end.
		byte[] mapA = { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mapB = { 0, 0, 0, 0, 0, 0, 0, 0 };
		formatParam.setItemList(new ArrayList<Format_Sign>());
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		Format format = formatParam.getFormat();
		
		for (int i = 0; i < formatParam.getSign().getItemList().size(); i++) {
			SignItem sitem = formatParam.getSign().getItemList().get(i);
			// A static map includes every sign item, and a dynamic one includes only the items
			// that hold a value in the data pool at sign element[groupId].item element[0].
			if (format.getBitMapType() == SystemParameter.FORMAT_BITMAPTYPE_STATIC
					|| null != EPOper.get(epId,
							formatParam.getSign().getElemName() + "[" + groupId + "]."
									+ sitem.getElemName() + "[0]")) {
				
				Format_Sign item = new Format_Sign();
				item.index = i;
				item.sign = sitem;
				for (FormatItem fitem : formatParam.getBaseFormat()
						.getItemList()) {
					if (item.sign.getName().equals(fitem.getItemSignName())) {
						item.fitem = fitem;
						item.need = true;
						break;
					}
				}
				// A sign item with no base item is skipped entirely, so its bit stays clear.
				if (null != item.fitem) {
					if(item.fitem.getItemType() != SystemParameter.FORMAT_ITEMTYPE_ITEM)
						throw new BaseException("10004",new Object[]{"ItemType",item.fitem.getItemType()});
					FormatItem fitem = new FormatItem();
					fitem.setElemName(item.sign.getElemName());
					fitem.setItemDesc(item.fitem.getItemDesc());
					fitem.setEnCoding(item.fitem.getEnCoding());
					fitem.setSubExpr(item.fitem.getSubExpr());
					fitem.setSubName(item.fitem.getSubName());
					fitem.setSubNodeName(item.fitem.getSubNodeName());
					fitem.setRecNum(item.fitem.getRecNum());
					fitem.setItemIgnr(false);
					fitem.setNotNull(item.fitem.isNotNull());
					
					fitem.setAsciiFlag(item.sign.isAsciiFlag());
					fitem.setDecLocale(Integer.parseInt(item.sign.getDecLocale()));
					fitem.setFixFlag(item.sign.isFixFlag());
					fitem.setItemFill(item.sign.getItemFill());
					fitem.setItemAdj(item.sign.getItemAdj());
					fitem.setLenDataFlag(item.sign.isLenDataFlag());
					fitem.setLenDataBytes(item.sign.getLengthBytes());
					fitem.setLenDataBuildExpr(item.sign.getLenDataBuildExpr());
					fitem.setLenDataParseExpr(item.sign.getLenDataParseExpr());
					fitem.setLengthExpr(item.sign.getLengthExpr());
					fitem.setItemParseExpr(item.sign.getParseExpr());
					fitem.setItemBuildExpr(item.sign.getBuildExpr());
					fitem.setItemDlmt(null);
					fitem.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
					item.fitem = fitem;

					formatParam.getItemList().add(item);
					setMap(i + 1, true, mapA, mapB);
				}
			}
		}

		// For a static map, bit 0 is set only if some bit from 64 up is set, and both maps must
		// then equal the static ones, with the 11012 arguments carrying the bit range and both
		// maps. Otherwise bit 0 is always set, so the header is 16 bytes.
		if (format.getBitMapType() == SystemParameter.FORMAT_BITMAPTYPE_STATIC) {
			if ((mapB[0] | mapB[1] | mapB[2] | mapB[3] | mapB[4] | mapB[5]
					| mapB[6] | mapB[7]) != 0) {
				setMap(0, true, mapA, mapB);
			}
			
			byte[] sMapA = formatParam.getFormat().getMapA();
			if(null == sMapA){
				formatParam.getFormat().setStaticMap(formatParam.getSign());
				sMapA = formatParam.getFormat().getMapA();
			}
			byte[] sMapB = formatParam.getFormat().getMapB();
			if (!Arrays.equals(sMapA, mapA)) {
				throw new BaseException("11012", new Object[] { 1, 64,
						this.getMapToString(sMapA, false),
						this.getMapToString(mapA, false) });
			}
			if (isTrue(0, mapA, mapB) && !Arrays.equals(sMapB, mapB)) {
				throw new BaseException("11012", new Object[] { 65, 128,
						this.getMapToString(sMapB, false),
						this.getMapToString(mapB, false) });
			}
		} else
			setMap(0, true, mapA, mapB);

		if(format.getBitMapType() == SystemParameter.FORMAT_BITMAPTYPE_STATIC){
			TransLog.getInstance().info("位图为静态位图",new Object[0]);
		}else{
			TransLog.getInstance().info("位图为动态位图",new Object[0]);
		}
		// The primary map is written first, then the secondary one only when bit 0 is set,
		// matching what beforeParse reads.
		outBuffer.write(mapA);
		if (this.isTrue(0, mapA, mapB)){
			outBuffer.write(mapB);
			TransLog.getInstance().info("位图为："+ getMapToString(mapA,true)+ getMapToString(mapB,true),new Object[0]);
		}else{
			TransLog.getInstance().info("位图为："+ getMapToString(mapA,true),new Object[0]);
		}
		
		formatParam.getLogger().bitmapLog(mapA, mapB);
		formatParam.setItemIndex(0);
	}
	
	/**
	 * Renders each byte as eight binary digits; for example, 0x05 gives "101", which is padded
	 * with five zeros to 00000101. With lineFlag set, a line separator and two tabs come before
	 * bytes 0, 3, 6 and so on. A null map gives an empty string.
	 */
	public String getMapToString(byte[] mapA,boolean lineFlag){
		if(null == mapA)
			return "";
		
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for(int n = 0; n < mapA.length; n++){
			//加换行符格式化
			if(lineFlag && 0 == i % 3){
				buf.append(SysDef.LINE_SP).append('\t').append('\t');
			}
			
			String temp = Integer.toString(mapA[n] & 0xff, 2);
			if(temp.indexOf("-") == 0){
				temp = temp.substring(1);
			}
			String append = temp.length() < 8?BITMAP_FORMAT.substring(temp.length()):"";
			buf.append(append).append(temp);
			
			i++;
		}
		
		return buf.toString();

	}

	@Override
	protected AbstractBufferFormat.ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam) throws BaseException {
		AbstractBufferFormat.ItemInfo info = null;
		if(formatParam.getItemIndex() < formatParam.getItemList().size() )
		{
			info =new AbstractBufferFormat.ItemInfo();
			// Each field is built into a new buffer of its own rather than straight into the
			// output.
			info.buffer = new LinkedByteBuffer();
			info.item = formatParam.getItemList().get(formatParam.getItemIndex()).fitem;
		}
		return info;
	}
	
	@Override
	protected boolean afterBuildItem(CompSDO root, AbstractBufferFormat.ItemInfo info, FormatParam formatParam) throws BaseException {
		formatParam.setItemIndex(formatParam.getItemIndex() + 1);
		if(formatParam.getItemIndex() < formatParam.getItemList().size()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected boolean beforeBuildSubFmt(FormatItem item, IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer) throws BaseException {
		throw new BaseException("10004",new Object[]{"ItemType","SubFormat"});
	}

}
