/*
 * Parses flat messages into items and builds them back, where each item is cut or framed by a
 * fixed length, a length header or a delimiter byte sequence. Parsing runs beforeParse, then for
 * each item beforeParseItem, unpack, decoding and afterParseItem. Building mirrors this with
 * beforeBuild, beforeBuildItem, encoding, pack and afterBuildItem. The per-item hooks share state
 * through the item index kept in FormatParam. Length and tag expressions are evaluated against the
 * EPOper data pool for the param's epId and groupId. Repeated records are handled by the
 * sub-format hooks and framed by begin and end tags computed from expressions.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;
import com.seltaza.starring.util.encode.AS400Coder;

import java.io.UnsupportedEncodingException;

public class FlowTypeMessageFormat extends AbstractBufferFormat
{

	/**
	 * 记录当前项起始位置的标记
	 */
	private static final String ITEM_BEGIN = "_ITEM_BEGIN_";

	/**
	 * Accepts a format only when its type is FORMAT_FMTTYPE_STRING.
	 */
	public boolean checkFormat(FormatParam formatParam)
	{
		if (formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_STRING)
		{
			return false;
		}
		return true;
	}

	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException
	{
		// Starts item iteration at the first entry of the format's item list.
		formatParam.setItemIndex(0);
		return true;
	}

	protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam)
			throws BaseException
	{
	}

	/**
	 * Returns null once the index has passed the last item. The returned info shares the caller's
	 * input buffer, so each item is read from wherever the previous item stopped.
	 */
	protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException
	{
		ItemInfo info = null;
		int itemIndex = formatParam.getItemIndex();
		Format format = formatParam.getFormat();

		if (itemIndex < format.getItemList().size())
		{
			FormatItem item = format.getItemList().get(itemIndex);
			info = new ItemInfo();
			info.buffer = inBuffer;
			info.item = item;
		}
		return info;
	}

	protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException
	{
		// 如果最后一项没有解析，则返回true继续处理，返回false不再继续处理
		int itemIndex = formatParam.getItemIndex();
		itemIndex++;
		formatParam.setItemIndex(itemIndex);
		Format format = formatParam.getFormat();

		// The test uses <=, so it still returns true when the index reaches the item count. For
		// example, with 3 items the index goes to 3 after the third item and true is returned; the
		// next beforeParseItem then sees 3 < 3 fail and returns null.
		if (itemIndex <= format.getItemList().size()) return true;
		else return false;
	}

	/**
	 * 解包
	 */
	protected IBuffer unpack(FormatItem item, IBuffer inBuffer, FormatParam formatParam)
			throws BaseException
	{

		Format format = formatParam.getFormat();
		IBuffer data = null;
		long now = System.currentTimeMillis();

		try
		{
			// Framing is chosen in this order: fixed length, then a length header, then an item
			// delimiter, then the format-level length settings. An item that sets several of these
			// uses the first one that applies.
			if (item.isFixFlag()) // 指发送的数据长度固定
			{
				data = unpackByFixLength(inBuffer, item.getLengthExpr(), formatParam); // 按
																						// 固定
																						// 长度
																						// 获取
																						// 子缓冲
																						// 区范围
			}
			else if (item.isLenDataFlag())
			{
				// An item's own header width takes precedence over the format's variable-length
				// header width.
				if (item.getLenDataBytes() > 0)
				{ // 指定了TVL结构
					data = unpackByLenBytes(inBuffer, item.getLenDataBytes(),
							item.getLenDataParseExpr(), formatParam);
				}
				else if (format.isVarityLen() && format.getLengthBytes() > 0) // format需要变长比较
				{
					data = unpackByLenBytes(inBuffer, format.getLengthBytes(),
							format.getLengthParseExpr(), formatParam);
				}
				else
				{
					throw new BaseException("10004",
							new Object[] {"LenDataBytes", "null"});
				}
			}
			else if ( !StringTool.isNullOrEmpty(item.getItemDlmt())) // 否则当前项以分隔符结束
			{
				// 插入“编码”,并做转换
				try
				{
					byte[] bytes = null;
					// For EBCD items, the delimiter string goes through ISO-8859-1 and is then
					// converted to EBCDIC, so it matches delimiters inside EBCDIC-encoded data.
					if (item.getEnCoding().equalsIgnoreCase("EBCD"))
					{
						AS400Coder coder = new AS400Coder();
						bytes = coder.toEbcdic(new String(item.getItemDlmt().getBytes(
								"iso8859-1")));
					}
					else
					{
						bytes = item.getItemDlmt().getBytes("iso8859-1");
					}
					data = unpackByDlmt(inBuffer, bytes);
				}
				catch (UnsupportedEncodingException e)
				{
					throw new BaseException("10004", e,
							new Object[] {"FormatItem.ItemDlmt", item.getItemDlmt()});
				}
			}
			else
			{
				// This fallback applies only when the item has no delimiter. It needs the format
				// to be variable length with a length delimiter set, and it reads a header of the
				// format's getLengthBytes width.
				if (format.isVarityLen()
						&& !StringTool.isNullOrEmpty(format.getLengthDlmt()))
				{

					data = unpackByLenBytes(inBuffer, format.getLengthBytes(),
							format.getLengthParseExpr(), formatParam);
				}
				else
				{
					throw new BaseException("10004",
							new Object[] {"ItemDlmt", "null"});
				}
			}
			// An ignored item is still consumed from the buffer, so the next item starts at the
			// right place. Only its data is dropped, by returning null.
			if ( !item.isItemIgnr()) return data;
			else return null;
		}
		catch (BaseException e)
		{
			long lostTime = System.currentTimeMillis() - now;

			throw e;
		}
	}

	/**
	 * 解码
	 * 
	 * @param item
	 * @param inBuffer
	 * @return
	 * @throws BaseException
	 */
	protected IBuffer decoding(FormatItem item, IBuffer inBuffer) throws BaseException
	{
		IBuffer data = null;
		if (item.isFixFlag()) // 指发送的数据长度固定
		{
			// Any adjustment other than FORMAT_ITEMADJ_NO needs a fill character; without one,
			// error 11023 names the item.
			if (item.getItemAdj() != SystemParameter.FORMAT_ITEMADJ_NO
					&& StringTool.isNullOrEmpty(item.getItemFill())) { throw new BaseException(
					"11023", new Object[] {item.getName()}); }
			try
			{
				// Only the first ISO-8859-1 byte of the fill string is used. With no adjustment, 0
				// is passed, and decodingFixLength's default branch does not read it.
				data = decodingFixLength(
						inBuffer,
						(item.getItemAdj() == SystemParameter.FORMAT_ITEMADJ_NO) ? (byte) 0 : item
								.getItemFill().getBytes("iso8859-1")[0],
						item.getItemAdj());
			}
			catch (UnsupportedEncodingException e)
			{
				throw new BaseException("10004", e,
						new Object[] {item.getName(), item.getItemFill()});
			}
		}
		else
		{
			data = inBuffer;
		}
		return data;
	}

	/**
	 * 去除填充数据 ，通过递增和递减实现
	 * 
	 * @param inBuffer
	 * @param fill
	 * @param adj
	 * @return
	 */
	protected IBuffer decodingFixLength(IBuffer inBuffer, byte fill, int adj)
	{
		IBuffer data = null;
		byte[] temp = inBuffer.getAllData();
		switch (adj)
		{
		case SystemParameter.FORMAT_ITEMADJ_LEFT:
			// For left adjustment, padding sits after the data, so trailing fill bytes are
			// trimmed. For example, "AB  " with a space fill gives "AB", and an all-fill value
			// gives an empty buffer.
			int end = temp.length - 1;
			while(end >= 0 && temp[end] == fill)
			{
				end--;
			}
			data = new ReadonlyByteBuffer(temp, 0, end + 1);
			break;
		case SystemParameter.FORMAT_ITEMADJ_RIGHT:
			int start = 0;
			// For right adjustment, leading fill bytes are stripped; for example, "0012" with fill
			// '0' gives "12". The temp.length > 1 test leaves a one-byte value untouched even if
			// it equals the fill. Longer values made only of fill become empty.
			while(start < temp.length && temp.length > 1 && temp[start] == fill)
			{
				start++;
			}
			data = new ReadonlyByteBuffer(temp, start, temp.length - start);
			break;
		default:
			data = new ReadonlyByteBuffer(temp);
		}

		return data;
	}

	/**
	 * 如果当前项以分隔符结束
	 * 
	 * @param dataBuffer
	 * @param dlmt
	 * @return
	 * @throws BaseException
	 */
	protected IBuffer unpackByDlmt(IBuffer dataBuffer, byte[] dlmt) throws BaseException
	{

		IBuffer data = null;

		// The item is whatever lies between the mark and the position where skipTo stops.
		if ( !dataBuffer.mark(ITEM_BEGIN))
		{
			// 无法标记数据起始位置！
			throw new BaseException("11010");
		}

		// A missing delimiter is not an error here. The item is still cut from the mark, but no
		// delimiter bytes are skipped after it.
		if ( !dataBuffer.skipTo(dlmt))
		{
			data = dataBuffer.getBuffer(ITEM_BEGIN);
			dataBuffer.removeMark(ITEM_BEGIN);
		}
		else
		{
			data = dataBuffer.getBuffer(ITEM_BEGIN);
			dataBuffer.removeMark(ITEM_BEGIN);
			// Skips past the delimiter itself, so the next item starts after it.
			dataBuffer.skip(dlmt.length);
		}

		return data;
	}

	protected IBuffer unpackByFixLength(IBuffer dataBuffer, String lengthExpr,
			FormatParam formatParam) throws BaseException
	{

		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		// The length expression must evaluate to an Integer, because the result is cast directly.
		// Fewer bytes than that length raises 11010.
		Integer length = (Integer) Expr.calc(lengthExpr, epId, groupId);
		IBuffer data = dataBuffer.getBuffer(length.intValue());
		if (data == null || data.getLength() < length.intValue())
		{
			// 无法获取定长数据！
			throw new BaseException("11010");
		}
		else
		{
			// Only a ReadonlyByteBuffer is moved forward explicitly by the item length here. For
			// other buffer types, the position is left as getBuffer left it.
			if (dataBuffer instanceof ReadonlyByteBuffer)
			{
				dataBuffer.skip(length.intValue());
			}
		}
		return data;
	}

	protected IBuffer unpackByLenBytes(IBuffer dataBuffer, int lenBytes,
			String lenDataExpr, FormatParam formatParam) throws BaseException
	{

		IBuffer data = null;
		// Reads a header of exactly lenBytes bytes; a short read raises 11010.
		byte[] lenData = dataBuffer.read(lenBytes);
		if (lenData.length != lenBytes)
		{
			throw new BaseException("11010");
		}

		int len;
		if ( !StringTool.isNullOrEmpty(lenDataExpr))
		{
			len = parseItemLengthDispose(lenDataExpr, lenData, formatParam);
		}
		else
		{
			// Without an expression, the header is read as decimal text in the default charset.
			// For example, "0012" gives 12, and non-digit bytes throw NumberFormatException.
			len = Integer.parseInt(new String(lenData));
		}

		// The body length comes from the header and excludes the header bytes already read. For
		// example, "0003ABC" gives "ABC".
		data = dataBuffer.getBuffer(len);
		if (data == null || data.getLength() < len)
		{
			// 没有足够的数据为当前项创建缓冲区
			throw new BaseException("11010");
		}
		else
		{
			if (dataBuffer instanceof ReadonlyByteBuffer) // 判断数据缓冲区是否自动后移
			{
				dataBuffer.skip(len);
			}
		}

		return data;
	}

	/**
	 * Puts the raw header bytes and their count into __GDTA_FORMAT[groupId].__ITEMDATA[0] and
	 * __ITEMDATA_LENGTH[0] so that the expression can refer to them. Numeric results are truncated
	 * to int, and String or byte[] results are parsed as decimal text. Any other result type
	 * raises 10004.
	 */
	protected int parseItemLengthDispose(String expr, byte[] lenBytes,
			FormatParam formatParam) throws BaseException
	{
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		// 数据环境用于计算表达式
		EPOper.put(epId, "__GDTA_FORMAT["
				+ groupId + "]." + "__ITEMDATA" + "[0]", lenBytes);// 报文内容
		EPOper.put(epId, "__GDTA_FORMAT["
				+ groupId + "]." + "__ITEMDATA_LENGTH" + "[0]",
				lenBytes.length);	// 数据长度

		// 计算表达式
		Object ret = Expr.calc(expr, epId, groupId);
		if (ret == null)
		{
			throw new BaseException("10001", new Object[] {"result of expression [" + expr
					+ "]"});
		}
		if (ret instanceof Short) { return ((Short) ret).intValue(); }
		if (ret instanceof Integer) { return ((Integer) ret).intValue(); }
		if (ret instanceof Long) { return ((Long) ret).intValue(); }
		if (ret instanceof Float) { return ((Float) ret).intValue(); }
		if (ret instanceof Double) { return ((Double) ret).intValue(); }
		if (ret instanceof String) { return Integer.parseInt((String) ret); }
		if (ret instanceof byte[]) { return Integer.parseInt(new String((byte[]) ret)); }

		throw new BaseException("10004", new Object[] {"LenDataParseExpr", expr});
	}

	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam)
			throws BaseException
	{
		// Restarts building at the first item of the list.
		formatParam.setItemIndex(0);
	}

	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam)
			throws BaseException
	{
		return outBuffer;
	}

	protected ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam)
			throws BaseException
	{
		ItemInfo info = null;
		Format format = formatParam.getFormat();
		int itemIndex = formatParam.getItemIndex();

		// Skips ignored items and saves the index of the item it returns, so afterBuildItem
		// increments from that item. Returns null when only ignored items remain. Each built item
		// gets a fresh LinkedByteBuffer.
		while(itemIndex < format.getItemList().size())
		{
			FormatItem item = format.getItemList().get(itemIndex);

			if ( !item.isItemIgnr())
			{ // 当前项不是过滤项，需要进行处理，否则什么也不做
				info = new ItemInfo();
				info.buffer = new LinkedByteBuffer();
				info.item = item;
				break;
			}
			itemIndex++;
		}
		formatParam.setItemIndex(itemIndex);

		return info;
	}

	protected boolean afterBuildItem(CompSDO root, ItemInfo info, FormatParam formatParam)
			throws BaseException
	{
		int itemIndex = formatParam.getItemIndex();
		itemIndex++;
		formatParam.setItemIndex(itemIndex);
		Format format = formatParam.getFormat();

		// Unlike afterParseItem, this uses <, so it returns false as soon as the last item has
		// been built.
		if (itemIndex < format.getItemList().size()) return true;
		else return false;
	}

	protected IBuffer pack(FormatItem item, IBuffer outBuffer, FormatParam formatParam)
			throws BaseException
	{
		Format format = formatParam.getFormat();

		// Uses the same order of framing choices as unpack. Fixed items come back unchanged
		// because encoding has already padded them.
		if (item.isFixFlag()) // 指发送的数据长度固定
		{
			return packByFixLength(outBuffer);
		}
		else if (item.isLenDataFlag())
		{
			if (item.getLenDataBytes() > 0) // 当前项长度
			{ // 指定了TVL结构
				return packByLenBytes(outBuffer, item.getLenDataBytes(),
						item.getLenDataBuildExpr(), formatParam);
			}
			else if (format.isVarityLen() && format.getLengthBytes() > 0) // format需要变长比较
			{
				return packByLenBytes(outBuffer, format.getLengthBytes(),
						format.getLengthBuildExpr(), formatParam);
			}
			else
			{
				// Reports the item's header width, which is 0 or less in this branch.
				throw new BaseException("10004", new Object[] {"LenDataBytes",
						(new Integer(item.getLenDataBytes())).toString()});
			}
		}
		else if ( !StringTool.isNullOrEmpty(item.getItemDlmt()))
		{ // 否则当前项以分隔符结束
			// 插入“编码”,并做转换
			try
			{
				byte[] bytes = null;
				if (item.getEnCoding().equalsIgnoreCase("EBCD"))
				{
					AS400Coder coder = new AS400Coder();
					bytes = coder.toEbcdic(new String(item.getItemDlmt().getBytes(
							"iso8859-1")));
				}
				else
				{
					bytes = item.getItemDlmt().getBytes("iso8859-1");
				}
				return packByDlmt(outBuffer, bytes);
			}

			catch (UnsupportedEncodingException e)
			{
				throw new BaseException("10004", e, new Object[] {
						"FormatItem.ItemDlmt", item.getItemDlmt()});
			}
		}

		// 长度可变取到各个项目时候进行分类
		if (format.isVarityLen() && !StringTool.isNullOrEmpty(format.getLengthDlmt()))
		{
			// Mirrors the format-level fallback in unpack: a header of the format's width is
			// written in front of the item.
			return packByLenBytes(outBuffer, format.getLengthBytes(),
					format.getLengthBuildExpr(), formatParam);
		}
		else
		{
			throw new BaseException("10004", new Object[] {"ItemDlmt", "null"});
		}
	}

	protected IBuffer encoding(FormatItem item, IBuffer outBuffer, FormatParam formatParam)
			throws BaseException
	{
		if (item.isFixFlag()) // 指定数据对应长度固定
		{
			try
			{
				// The fill byte is taken from the first ISO-8859-1 byte of the fill string. For
				// EBCD items it is converted to EBCDIC, so the padding matches the encoded data.
				byte fill = (item.getItemAdj() == SystemParameter.FORMAT_ITEMADJ_NO) ? (byte) 0 : item
						.getItemFill().getBytes("iso8859-1")[0];

				// 对填充数据进行编码转换
				if (item.getEnCoding().equalsIgnoreCase("EBCD"))
				{
					AS400Coder coder = new AS400Coder();
					byte[] bytes = coder.toEbcdic(new String(new byte[] {fill}));
					fill = bytes[0];
				}

				return encodingFixLength(outBuffer, item.getLengthExpr(), fill, item
						.getItemAdj(), formatParam, item);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new BaseException("10004", e, new Object[] {
						"FormatItem.ItemFill", item.getItemFill()});
			}
		}

		// Items that are not fixed length are passed on unpadded.
		return outBuffer;
	}

	protected IBuffer encodingFixLength(IBuffer outBuffer, String lengthExpr,
			byte fill, int adj, FormatParam formatParam, FormatItem item)
			throws BaseException
	{
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		Integer length = null;
		length = (Integer) Expr.calc(lengthExpr, epId, groupId);

		// 检测固定数据域的数据是否超出定义长度
		outBuffer.reset();
		// Data longer than the evaluated length is never truncated. It raises 11024 with the
		// element name, the defined length and the actual byte count.
		if (outBuffer.getLength() > length.intValue())
		{
			throw new BaseException("11024", new Object[] {
					item.getElemName() == null ? "" : item.getElemName(),
					length,
					outBuffer.getAllData().length});
		}

		// Number of fill bytes needed. For example, a length of 6 with data "AB" gives 4.
		int len = length.intValue() - outBuffer.getLength();
		switch (adj)
		{
		case SystemParameter.FORMAT_ITEMADJ_LEFT:
			// Writes the fill after the data. This is the trailing fill that decodingFixLength
			// trims for left adjustment.
			outBuffer.skipEnd(); // 移到数据末尾，在其后写入填充
			for (int i = 0; i < len; i++)
			{
				outBuffer.write(fill);
			}
			break;
		case SystemParameter.FORMAT_ITEMADJ_RIGHT:
			// Writes the fill at the rewound start, the side that decodingFixLength strips for
			// right adjustment. It then moves to the end so that later writes append.
			outBuffer.reset();
			for (int i = 0; i < len; i++)
			{
				outBuffer.write(fill);
			}
			outBuffer.skipEnd();
			break;
		default: // 若无填充定义，则要求定义数据长度必须与实际数据长度完全一致
			// Without adjustment, no padding is possible, so the data must be exactly the
			// evaluated length.
			if (length.intValue() != outBuffer.getLength())
			{
				throw new BaseException("10004", new Object[] {"Adj",
						"无填充定义，要求定义数据长度必须与实际数据长度完全一致"});
			}
		}

		return outBuffer;
	}

	protected IBuffer packByDlmt(IBuffer dataBuffer, byte[] dlmt) throws BaseException
	{
		// Appends the delimiter after the item's data.
		dataBuffer.skipEnd();
		dataBuffer.write(dlmt);
		return dataBuffer;
	}

	protected IBuffer packByFixLength(IBuffer dataBuffer) throws BaseException
	{
		// Fixed items need no framing here because encoding has already padded them to length.
		return dataBuffer;
	}

	protected IBuffer packByLenBytes(IBuffer dataBuffer, int lenBytes,
			String lenDataExpr, FormatParam formatParam) throws BaseException
	{
		dataBuffer.reset();
		// The header value is the byte length of the item's data, excluding the header.
		int len = dataBuffer.getLength();
		byte[] lenInfo = null;
		if ( !StringTool.isNullOrEmpty(lenDataExpr))
		{
			lenInfo = buildItemLengthDispose(lenDataExpr, dataBuffer.getAllData(), len,
					lenBytes, formatParam);
		}
		else
		{
			// Builds the zero-padded pattern. For example, lenBytes 4 gives "%04d", and 12 bytes
			// of data give the header "0012".
			String format = String.format("%%0%dd", lenBytes); // 用%%表示一个%字符
			lenInfo = String.format(format, len).getBytes();
		}
		// The header is written at the rewound start so that it precedes the data. If the written
		// count differs from lenBytes, for example a 5-digit length such as 12345 under a 4-byte
		// header, 11010 is raised.
		if (dataBuffer.write(lenInfo) != lenBytes) { throw new BaseException("11010"); }
		dataBuffer.skipEnd();

		return dataBuffer;
	}

	/**
	 * Exposes the item data and its length to the expression the same way parseItemLengthDispose
	 * does. Numeric and String results become lenSize bytes through TypeConversion.intToByte. A
	 * byte[] result is returned as is, so packByLenBytes rejects it unless it is exactly lenSize
	 * long.
	 */
	protected byte[] buildItemLengthDispose(String expr, byte[] data, int length,
			int lenSize, FormatParam formatParam) throws BaseException
	{
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		// 数据环境用于计算表达式
		EPOper.put(epId, "__GDTA_FORMAT["
				+ groupId + "]." + "__ITEMDATA" + "[0]", data);
		EPOper.put(epId, "__GDTA_FORMAT["
				+ groupId + "]." + "__ITEMDATA_LENGTH" + "[0]", length);

		// 计算表达式
		Object ret = Expr.calc(expr, epId, groupId);
		if (ret == null)
		{
			throw new BaseException("10001", new Object[] {"result of expression [" + expr
					+ "]"});
		}
		if (ret instanceof Short) { return TypeConversion
				.intToByte(((Short) ret).intValue(), lenSize); }
		if (ret instanceof Integer)
		{
			return TypeConversion.intToByte(((Integer) ret).intValue(), lenSize);
		}
		if (ret instanceof Long)
		{
			return TypeConversion.intToByte(((Long) ret).intValue(), lenSize);
		}
		if (ret instanceof Float)
		{
			return TypeConversion.intToByte(((Float) ret).intValue(), lenSize);
		}
		if (ret instanceof Double)
		{
			return TypeConversion.intToByte(((Double) ret).intValue(), lenSize);
		}
		if (ret instanceof String)
		{
			return TypeConversion.intToByte(Integer.parseInt(((String) ret)), lenSize);
		}
		if (ret instanceof byte[]) { return (byte[]) ret; }

		throw new BaseException("10004", new Object[] {"LenDataBuildExpr", expr});
	}

	protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat,
			DataElemItem elemItem, IBuffer inBuffer, int expectSize) throws BaseException
	{
		// 在此对当前项处理进行了行标识和记录数的判断
		if (StringTool.isNullOrEmpty(item.getBeginTag())
				&& StringTool.isNullOrEmpty(item.getEndTag()))
		{
			// 此种情况下要求解析某项时必须要指定解析的记录数
			if (expectSize == -1) { throw new BaseException("10004", new Object[] {
					"RecNum", ""}); }
		}
		else if (inBuffer.getClass() == InputStreamBuffer.class) { // 带输入流的，不能处理多条记录
			throw new BaseException("11010"); }
		return inBuffer;
	}

	protected void afterParseSubFmt(FormatItem item, DataElemItem elemItem,
			IBuffer inBuffer) throws BaseException
	{
	}

	protected SubInfo beforeParseSubItem(FormatItem item, IBufferFormat subFormat,
			DataElemItem elemItem, IBuffer inBuffer, FormatParam formatParam)
			throws BaseException
	{

		// If a begin tag evaluates to bytes that cannot be skipped at the current position, the
		// new SubInfo is returned without a sub-buffer or flags being set. A tag that evaluates to
		// nothing is treated as absent, and parsing goes on as a single record.
		SubInfo info = new SubInfo();
		if ( !StringTool.isNullOrEmpty(item.getBeginTag()))
		{ // 有开始标识
			String epId = formatParam.getEpId();
			int groupId = formatParam.getGroupId();

			byte[] beginTag = rowFlagDispose(item.getBeginTag(), epId, groupId);
			if (beginTag != null && !inBuffer.skip(beginTag)) return info;

			info.subBuffer = inBuffer.getBuffer();
			info.isContinue = true;
			info.isNull = false;
		}
		else
		{ // 单条记录
			info.subBuffer = inBuffer.getBuffer();
			info.isContinue = true;
			info.isNull = false;
		}
		return info;
	}

	protected boolean afterParseSubItem(FormatItem item, IBufferFormat subFormat,
			DataElemItem elemItem, IBuffer inBuffer, FormatParam formatParam)
			throws BaseException
	{
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		// After each record, the end tag must be found further on; if it is missing, 11001 is
		// raised. Skipping past the tag positions the buffer for the next record.
		if ( !StringTool.isNullOrEmpty(item.getEndTag()))
		{ // 处理多记录场合
			byte[] endTag = rowFlagDispose(item.getEndTag(), epId, groupId);
			if (endTag != null)
			{
				if ( !inBuffer.skipTo(endTag)) { throw new BaseException("11001",
						new Object[] {endTag}); }
				inBuffer.skip(endTag.length);
			}
		}
		return true;
	}

	protected boolean beforeBuildSubFmt(FormatItem item, IBufferFormat subFormat,
			FieldSDO field, IBuffer outBuffer) throws BaseException
	{
		return true;
	}

	protected void afterBuildSubFmt(FormatItem item, FieldSDO field, IBuffer outBuffer)
			throws BaseException
	{
	}

	protected void buildSubItem(FormatItem item, IBufferFormat subFormat,
			DataElemItem elemItem, CompSDO sdo, boolean isLast, IBuffer outBuffer,
			String encoding, FormatParam formatParam) throws BaseException
	{
		// A missing record object raises 11008 with the sub-node name.
		if (sdo == null) { throw new BaseException("11008", new Object[] {item
				.getSubNodeName()}); }

		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();

		byte[] beginTag = rowFlagDispose(item.getBeginTag(), epId, groupId);
		byte[] endTag = rowFlagDispose(item.getEndTag(), epId, groupId);

		// The record is assembled in its own buffer, with the optional begin tag, the sub-format
		// output and the optional end tag, and then appended to outBuffer in one write.
		IBuffer subBuffer = new LinkedByteBuffer();
		if (beginTag != null) subBuffer.write(beginTag);

		subBuffer.write(subFormat.IOFBuildFmt(encoding, sdo, formatParam));
		if (endTag != null) subBuffer.write(endTag);
		outBuffer.write(subBuffer);
	}

	private byte[] rowFlagDispose(String expr, String epId, int groupId)
			throws BaseException
	{
		// Returns null for an empty expression, a null result, an empty String or byte array, or
		// any other result type. Callers treat all of these as having no tag. Strings are encoded
		// with the platform default charset.
		if (StringTool.isNullOrEmpty(expr)) return null;

		Object rt = Expr.calc(expr, epId, groupId);
		if (rt == null) { return null; }

		if (rt instanceof String)
		{
			if (StringTool.isNullOrEmpty((String) rt)) return null;
			else return ((String) rt).getBytes();
		}

		if (rt instanceof byte[])
		{
			if (((byte[]) rt).length <= 0) return null;
			else return ((byte[]) rt);
		}

		return null;
	}
}
