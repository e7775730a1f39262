/*
 * Reads a JSON object into a data tree and writes one back out for the format framework, matching
 * each JSON key against the items of the configured Format. IOFParseFmt drives parsing.
 * beforeParse consumes the opening brace and an optional named root wrapper. Then, for each key,
 * beforeParseItem finds the matching format item, parseItem stores the value (read through unpack,
 * decoding and isNull), and afterParseItem consumes the comma or closing brace; afterParse then
 * checks for items that never appeared. The build-side methods emit names, quotes, commas,
 * brackets and null literals around items and nested formats. Parse and build share state through
 * FormatParam (matched-name map, root element, item index) and through named marks on the buffer.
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
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only the fmtType is checked to claim a format; nested objects and arrays of sub formats are
 * handled by the sub-format methods, which consume or emit the [ , ] around each element.
 */
public class JSonMessageFormat extends AbstractBufferFormat {
	
	/**
	 * Mark names used on the shared buffer; a mark is removed or returned to before the same name
	 * is set again, so one name can serve several steps in turn.
	 */
	protected static final String NAME_START = "JSON_NAME_START";
	protected static final String VALUE_START = "JSON_VALUE_START";
	protected static final String VALUE_END = "JSON_VALUE_END";
	protected static final String VALUE_NULL = "JSON_VALUE_NULL";
	
	public JSonMessageFormat(){
	}
	
	/**
	 * Returns true only when the format's type equals the JSON format type constant; any other
	 * type is left to other formats.
	 */
	public boolean checkFormat(FormatParam formatParam){
		if(formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_JSON){
			return false;
		}
		return true;
	}	

	/**
	 * Returns the number of bytes consumed since the _START_ mark. With a non-null field (an
	 * element of a parent array or record) a fresh CompSDO is created and appended to that field;
	 * with a null field the data pool's CompSDO for the format's element and group is filled
	 * instead.
	 */
	public int IOFParseFmt(IBuffer inBuffer,String encoding,FieldSDO field,FmtLog logger,FormatParam formatParam)throws BaseException {
		
		
		int parseLength = 0;
		BaseException bexit = null;
		boolean isLog = false;
		String epId = formatParam.getEpId();
		Format format = formatParam.getFormat();
		int groupId = formatParam.getGroupId();
		
		// A logger is created only when none is passed in, and isLog makes the finally block write
		// it, so a caller-supplied logger is never flushed here.
		if(logger == null){
			formatParam.setLogger(new FmtLog(2,(String)EPOper.get(epId,"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),format.getFmtName()));
			isLog = true;
		}else{
			formatParam.setLogger(logger);
		}
		CompSDO root ;
		try{
			IBuffer buffer ;
			ItemInfo info ;
			// A non-empty encoding on the Format replaces the encoding argument for every item
			// parsed below.
			if(!StringTool.isNullOrEmpty(format.getEncoding())){//转换编码
				try{
					encoding = format.getEncoding();
				}catch(Exception e){
					throw (bexit  = new BaseException("10004",new Object[]{"encoding", format.getEncoding()}));
				}
			}
			//初始化收包区
			inBuffer.mark("_START_");
			// The _START_ mark taken just above comes before any byte is read, so the finally
			// block can measure every consumed byte, including the opening brace.
			if(!beforeParse(inBuffer,formatParam)){
				//如果是数组里面一个什么都没有的情况
				if(field!=null){
					field.get().add(null);
				}else{
				//如果是复合节点里面没有东西，
					throw new BaseException("11006");
				}
				return -1;
			}
			//如果不是Stream模式，就直接写整个包到共享数据区
			if(!(inBuffer instanceof InputStreamBuffer)){
				// For non-stream buffers the whole packet and its length are stored under the
				// group's __ITEMDATA entries before items are parsed.
				byte[] data=inBuffer.getAllData();
				//收包过程中更新共享数据
				EPOper.put(epId,new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].__ITEMDATA").append("[0]").toString(),data);
				EPOper.put(epId,new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].__ITEMDATA_LENGTH").append("[0]").toString(),data.length);
			}
			root = null;
			// The root is created before any item is read, so even an empty object {} still adds a
			// record to the parent field.
			if(field!=null){
				root = new CompSDO(format.getElemName());
			}else{
				//取数据
				root = EPOper.getCompSDO(epId,format.getElemName(),groupId);
			}
			//放入父节点
			if(field!=null){
				field.get().add(root);
			}
			//报文格式转换
			buffer = parseBeforeDisposeBuff(format.getParseExpr(),formatParam);
			if(buffer!=null){
				//如果使用了表达式 那么需要把收包区指针移动到末尾
				inBuffer.skipEnd();
			}
			else
				buffer=inBuffer;
			DataElemItem subelemItem;
			// The root data element supplies item definitions when a key belongs to a parent-level
			// sub format and its value must go into a nested record.
			DataElement dataElemet = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
			//项循环
			int index = 0;
			while (true) {
				// For an empty object, beforeParseItem sees '}' and returns an ItemInfo without an
				// item; the skip loop below then reads that '}' with nothing pushed, rewinds, and
				// afterParseItem consumes it and ends the loop.
				if((info = beforeParseItem(buffer,formatParam))==null){
					break;
				}
				// Keys with no matching format item are not an error; their value, whatever its
				// nesting, is consumed and discarded.
				if(info.item==null){
					//没有对应的格式项，跳过该项的值
					int b = -1;
					String MARK = "__MORE_FMT_BEFORE_";
					List<String> signList = new ArrayList<String>();
					// The mark is re-taken before every byte, so goMark leaves the ',' or closing
					// '}' unread for afterParseItem. Each '{' or '[' is pushed and each '}' or ']'
					// pops one; strings are skipped whole, and only a ',' or '}' with nothing
					// pushed ends the value. Example: for "x":{"a":1}} the
					// first '}' pops and the second is left unread.
					while(true){
						buffer.mark(MARK+index);
						b = buffer.read();
						if(b == -1){
							break;
						}
						else if(b == '{' || b == '['){
							//新建一个mark
							signList.add("{:"+index);
						}
						else if(b == '\"'){
							// Inside a skipped string, a backslash consumes the next byte too, so
							// an escaped quote does not end the string and braces inside strings
							// are never counted.
							while((b = buffer.read()) != -1 && b != '\"'){
								if(b == '\\')
									buffer.read();
							}
						}
						if((b == ',' || b == '}')&&signList.size()==0){
							buffer.goMark(MARK+index);
							break;
						}else if((b == '}' || b == ']')&&signList.size()>0){
							signList.remove(signList.size()-1);
						}
						index++;
					}
				}else{
					// LevelElement is set only when the key came from a parent-level sub format.
					// All such keys from one sub format share the CompSDO at index 0 of one field,
					// created on first use, so the sub format's fields are gathered into a single
					// nested record.
					if(!StringTool.isNullOrEmpty(info.LevelElement)){
						subelemItem = dataElemet.getDataElemItem(info.LevelElement);
						DataElement subElem =(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, info.LevelElement);
						FieldSDO field2 = null;
						if(root.getItemList().containsKey(info.LevelElement)){
							field2 =root.getItemList().get(info.LevelElement);
						}else{
							field2 = new FieldSDO(subelemItem);
							field2.setElementName(subelemItem.getItemName());
							field2.setArray(subelemItem.isArray());
							root.set(info.LevelElement, field2);
						}
						CompSDO sdo = (CompSDO)field2.get(0);
						if(sdo==null){
							sdo = new CompSDO(info.LevelElement);
							field2.set(sdo, 0);
						}
						parseItem(info.item,subElem,info.buffer,encoding,sdo,formatParam);
					}else{
						parseItem(info.item,dataElemet,info.buffer,encoding,root,formatParam);
					}
					//项数据长度为0时结束项循环
					if(null != EPOper.get(epId, new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].__GDTA_ITEMDATA_LENGTH").append("[0]").toString()) && 0 == ((Integer)EPOper.get(epId, new StringBuilder().append("__GDTA_FORMAT[").append(groupId).append("].__GDTA_ITEMDATA_LENGTH").append("[0]").toString()))){
						break;
					}
				}
				// afterParseItem is the only place a separating comma is consumed; a '}' here ends
				// the object.
				if(!afterParseItem(buffer,formatParam)){
					break;
				}
			}
			//项循环结束
			afterParse(inBuffer,root,formatParam);
			// Runs after afterParse, so the null fields it adds for absent items are already in
			// the root.
			fmtToPlat(epId,groupId,format);
		}catch(BaseException e){
			throw (bexit  = e);
		}catch(Exception e){
			throw (bexit  = new BaseException("11000",e,new Object[]{format.getFmtName()}));
		}finally{
			// The consumed length is taken even on failure, but it is returned only on success. A
			// non-BaseException raised during cleanup is rethrown only if parsing succeeded;
			// otherwise it gets the parsing error as its cause and the parsing error keeps
			// propagating.
			try{
				parseLength = inBuffer.getLength("_START_");
				inBuffer.removeMark("_START_");
				if(isLog)
					formatParam.getLogger().writeFmtLog();
			}catch(BaseException e){
				throw e;
			}catch(Exception e){
				if(bexit==null)
					throw e;
				else
					e.initCause(bexit);
			}
		}
		return parseLength;
	}
	
	/**
	 * Consumes and returns the first byte that is not a space, tab, CR or LF, or -1 at end of
	 * input; the caller must check what it got.
	 */
	protected int goFirstFlag(IBuffer inBuffer){
    	int b = -1;
    	//跳过空格回车换行
    	do{
    		b = inBuffer.read();
    	}while(b == '\r' || b == '\n' || b == ' ' || b == '\t');
    	return b;
	}
	/**
	 * 文件解析前
	 * 如果RootFlag则需要跳过根节点的标签名
	 * 子节点只需要跳过开始标签"{"
	 */
	protected boolean beforeParse(IBuffer inBuffer,FormatParam formatParam)throws BaseException{
		// The matched-name map is cleared here so that afterParse only sees the keys of this
		// object.
		formatParam.getProccessed().clear();
		formatParam.setRootElem(getDataElement(formatParam.getFormat().getElemName()));
		int b = -1;
		// With the root flag the input must start with a wrapper whose key equals the root
		// element's XML node name. Example: {"Req":{"a":1}} passes for node name Req, and the
		// inner '{' is then consumed below.
		if(formatParam.isRootFlag()){
			b = goFirstFlag(inBuffer);
			if(b != '{'){
				throw new BaseException("11001",new Object[]{"{"});
			}
			b = goFirstFlag(inBuffer);
			if(b != '\"'){
				throw new BaseException("11001",new Object[]{"\""});
			}
			inBuffer.mark(NAME_START);
			// skipTo stops before the closing quote, so the marked bytes are exactly the name;
			// they are turned into a String with the platform default charset.
			inBuffer.skipTo(new byte[]{'\"'});
			byte[] nameBytes = inBuffer.getBuffer(NAME_START).getAllData();
			if(nameBytes==null || nameBytes.length==0){
				throw new BaseException("11001",new Object[]{"ItemName"});
			}
			String name = new String(nameBytes);
			//标志没用了就清除
			inBuffer.removeMark(NAME_START);
			b = inBuffer.read();
			if(b != '\"'){
				throw new BaseException("11001",new Object[]{"\""});
			}
			b = goFirstFlag(inBuffer);
			if(b != ':'){
				throw new BaseException("11001",new Object[]{":"});
			}
			if(!formatParam.getRootElem().getXmlNodeName().equals(name)){
				throw new BaseException("11021",new Object[]{formatParam.getFormatName(),formatParam.getRootElem().getXmlNodeName(),name});
			}
		}
		b = goFirstFlag(inBuffer);
		if(b != '{'){
			throw new BaseException("11001",new Object[]{"{"});
		}
		return true;
	}
	
	/**
	 * 文件解析后
	 * 如果RootFlag则需要最后必须跳过结束符"}"
	 */
	protected void afterParse(IBuffer inBuffer,CompSDO root,FormatParam formatParam)throws BaseException{
		FieldSDO field;
		
		DataElemItem elemItem ;
		Format format = formatParam.getFormat();
		// The item loop has already consumed the inner object's '}', so with the root flag only
		// the wrapper's '}' remains to be read here.
		if(formatParam.isRootFlag()){
			int b = goFirstFlag(inBuffer);
			if(b != '}'){
				throw new BaseException("11022",new Object[]{formatParam.getFormatName()});
			}
		}
		List<FormatItem> itemList = format.getItemList();
		// Each non-ignored, non-parent-level item whose name was never recorded is checked: when
		// isNotNull() is false the absence is error 11008; otherwise an empty FieldSDO built from
		// the root element's item is set on the root.
		for(FormatItem item : itemList){
			//忽略项和子级菜单项无需处理
			if(item.isItemIgnr())
				continue;
			else if(item.isParentLevel())
				continue;
			// getName must produce the same key that beforeParseItem recorded in the matched-name
			// map, or a present item would be treated as missing.
			String name = getName(item);
			//Proccessed里面有则证明已处理并添加过了
			//没有，同样需要添加进去
			if(formatParam.getProccessed().containsKey(name)){
				continue;
			}
			//不能是空证明错了
			if(!item.isNotNull()){
				throw new BaseException("11008",new Object[]{name});
			}else{
				//如果可以为空那么就默认为null创建一个
				elemItem = formatParam.getRootElem().getItemList().get(name);
				if(elemItem == null){
					throw new BaseException("10004",new Object[]{"ElemName", name});
				}
				field = new FieldSDO(elemItem);
				root.set(field.getElementName(), field);
			}
		}
	}

	/**
	 * Reads one "key": pair up to the colon and returns an ItemInfo carrying the buffer and, if
	 * found, the matching format item. The first match in list order wins. A tagName, when set, is
	 * compared with the key; otherwise elemName or subNodeName is.
	 */
	protected ItemInfo beforeParseItem(IBuffer inBuffer,FormatParam formatParam)throws BaseException{
		Format format = formatParam.getFormat();
		inBuffer.mark(NAME_START);
		int b = goFirstFlag(inBuffer);
		//证明后面没东西已经为空为下一层级做准备
		if(b == '}'){
			inBuffer.goMark(NAME_START);
			return new ItemInfo();
		}
		//标志没用了就清除
		inBuffer.removeMark(NAME_START);
		if(b != '\"'){
			throw new BaseException("11001",new Object[]{"\""});
		}
		inBuffer.mark(NAME_START);
		inBuffer.skipTo(new byte[]{'\"'});
		byte[] nameBytes = inBuffer.getBuffer(NAME_START).getAllData();
		if(nameBytes==null || nameBytes.length==0){
			throw new BaseException("11001",new Object[]{"ItemName"});
		}
		String name = new String(nameBytes);
		//标志没用了就清除 得到name 需要将指针后移
		inBuffer.removeMark(NAME_START);
		//越过name结束的引号
		b = inBuffer.read();
		if(b != '\"'){
			throw new BaseException("11001",new Object[]{"\""});
		}
		b = goFirstFlag(inBuffer);
		if(b != ':'){
			throw new BaseException("11001",new Object[]{":"});
		}
		// A key matched by tagName records both its elemName and subNodeName when they are
		// non-empty, so afterParse finds the item under whichever name getName gives it.
		List<FormatItem> list = format.getItemList();
		ItemInfo info = new ItemInfo();
		info.buffer = inBuffer;
		Map<String,FormatItem> m =formatParam.getProccessed();
		//遍历format内容
		for(FormatItem item : list){
			//根据tagname判断
			if(StringTool.isNullOrEmpty(item.getTagName())){
				//如果格式项就没有写tagname，但是有elemname/subnodename的话相同也应该算匹配上
				if(item.getElemName().equals(name) || item.getSubNodeName().equals(name)){
					info.item = item;
					//处理完毕
					m.put(name, item);
					return info;
				}
			}else{
				//有tagname的情况，对应format项
				if(item.getTagName().equals(name)){
					info.item = item;
					//处理完毕 记录型节点和复合节点不一样
					if(!StringTool.isNullOrEmpty(item.getElemName()))
						m.put(item.getElemName(), item);
					if(!StringTool.isNullOrEmpty(item.getSubNodeName()))
						m.put(item.getSubNodeName(), item);
					return info;
				}
			}
			//如果是父级菜单项则在其子格式中查找
			if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT){
				if(item.isParentLevel()){
					Format subFmt = (Format)PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
					ArrayList<FormatItem> itemList = subFmt.getItemList();
					for(FormatItem formatItem : itemList){
						//子级菜单项没有tagname时对应elemname/subname
						if(StringTool.isNullOrEmpty(formatItem.getTagName())){
							if(formatItem.getElemName().equals(name) || formatItem.getSubNodeName().equals(name)){
								info.item = formatItem;
								info.LevelElement = subFmt.getElemName();
								//处理完毕
								m.put(name, formatItem);
								break;
							}
						}else{
							//对应format里的tagname
							if(formatItem.getTagName().equals(name)){
								info.item = formatItem;
								info.LevelElement = subFmt.getElemName();
								//处理完毕
								if(formatItem.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM){
									m.put(formatItem.getElemName(), formatItem);
								}else{
									m.put(formatItem.getSubNodeName(), formatItem);
								}
								break;
							}
						}
					}
					// When nothing in the sub format matched, the search continues with the next
					// item of the outer format.
					if(null != info.item)
						return info;
				}
			}
		}
		//返回无item的ItemInfo时调用方跳过该项的值
		return info;
	}

	/**
	 * Example: after "a":1, the input ,"b":2} returns true with the comma consumed, and } returns
	 * false; any other byte is error 11001.
	 */
	protected boolean afterParseItem(IBuffer inBuffer,FormatParam formatParam)throws BaseException{
		int b = goFirstFlag(inBuffer);
		if(b == ','){
			return true;
		}else if(b == '}'){
			return false;
		}
		throw new BaseException("11001",new Object[]{"',' or '}'"});
	}

	/**
	 * Returns a buffer over the raw value bytes, or null for a JSON null literal; string escapes
	 * are left in place for decoding.
	 */
	protected IBuffer unpack(FormatItem item,IBuffer inBuffer,FormatParam formatParam)throws BaseException{
		Format format = formatParam.getFormat();
		int b = 0;
		boolean isStart;
		IBuffer buffer = null;
		DataElemItem elemItem; 
		//值为null时返回空
		try{
			if(isNull(inBuffer)){
				return null;
			}
		}catch(Exception e){
			throw new BaseException("11001",new Object[]{"\"/Number"});
		}
		// Items missing from the root element are looked up in the data elements named by the
		// parent-level sub-format items, in list order.
		elemItem = formatParam.getRootElem().getItemList().get(item.getElemName());
		//根数据元中没有时在子级菜单项对应的数据元中查找
		if(elemItem == null){
			for(FormatItem fitem : format.getItemList()){
				if(fitem.getItemType()==SystemParameter.FORMAT_ITEMTYPE_FMT&&fitem.isParentLevel()){
					DataElement subElem =(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fitem.getSubNodeName());
					if(subElem.getItemList().containsKey(item.getElemName())){
						elemItem = subElem.getItemList().get(item.getElemName());
						break;
					}
				}
			}
		}
		if(elemItem == null ){
			throw new BaseException("10004",new Object[]{"Format["+format.getFmtName()+"].FormatItem["+item.getElemName()+"].DataElemItem["+item.getElemName()+"]","not found"});
		}
		//字符型带引号，其余按数值型处理
		if(elemItem.getDataDict().getDataType()==SystemParameter.DSTRING || elemItem.getDataDict().getDataType()==SystemParameter.DBINARY){
			b = goFirstFlag(inBuffer);
			if(b != '\"'){
				throw new BaseException("11001",new Object[]{"\""+item.getElemName()});
			}
			inBuffer.mark(VALUE_START);
			while(true){
				b = inBuffer.read();
				if(b=='\\'){
					inBuffer.read();
				}else if(b == '\"'){
					buffer = inBuffer.getBuffer(VALUE_START);
					//去除掉最后一个‘\"’
					buffer.setLength(inBuffer.getLength(VALUE_START)-1);
					inBuffer.removeMark(VALUE_START);
					break;
				}else if(b == -1){
					throw new BaseException("11001",new Object[]{item.getElemName()+"\""});
				}
			}
		}else{
			//去掉一些空格用的
			isStart=false;
			while(true){
				if(!isStart){
					inBuffer.mark(VALUE_START);
					//检测第一个非空白字符
					b = inBuffer.read();
					if(b == ' ' || b == '\r' || b == '\n' || b == '\t'){
						//这个点就取消吧
						inBuffer.removeMark(VALUE_START);
					}
					else if(b == -1){
						throw new BaseException("11001",new Object[]{"some numbers"});
					}else
						isStart = true;
				}else if(isStart){
					inBuffer.mark(VALUE_END);
					b = inBuffer.read();
					if(b == ',' || b==' ' || b == '\r' || b == '\n' || b == '\t' || b == '}'){
						inBuffer.goMark(VALUE_END);
						buffer = inBuffer.getBuffer(VALUE_START);
						inBuffer.removeMark(VALUE_START);
						return buffer;
					}else if(b == -1){
						throw new BaseException("11001",new Object[]{",/}"});
					}else{
						inBuffer.removeMark(VALUE_END);
					}
				}
			}
		}
		return buffer;
	}

	protected IBuffer decoding(FormatItem item, IBuffer inBuffer)throws BaseException {
		int b = 0;
		int len = 0;
		int max = inBuffer.getLength();
		// Ignored items produce no value at all.
		if(item.isItemIgnr())
			return null;
		byte[] temp = new byte[max];
		char high = 0;
		// i is advanced twice for an escape pair, so i counts input bytes while len counts output
		// bytes. Example: the 4 bytes a\nb decode to 3. An unknown escape keeps the byte after the
		// backslash. A backslash, 'u' and four hex digits become that character in the platform
		// charset, the one encoding writes with; a surrogate pair of two such escapes is one character.
		for(int i = 0; i < max; i++){
			b = inBuffer.read();
			if(b == '\\'){
				i++;
				b= inBuffer.read();
				if(b == '\\'){
					temp[len] = (byte)b;
				}else if(b == 'n'){
					temp[len] = '\n';
				}else if(b == 'r'){
					temp[len] = '\r';
				}else if(b == 't'){
					temp[len] = '\t';
				}else if(b == '\"'){
					temp[len] = '\"';
				}else if(b == '\''){
					temp[len] = '\'';
				}else if(b == 'b'){
					temp[len] = '\b';
				}else if(b == 'f'){
					temp[len] = '\f';
				}else if(b == 'u'){
					byte[] hex = new byte[4];
					for(int j = 0; j < 4; j++)
						hex[j] = (byte)inBuffer.read();
					i += 4;
					char c = (char)Integer.parseInt(new String(hex), 16);
					if(Character.isHighSurrogate(c)){
						high = c;
						continue;
					}
					byte[] ch = (high != 0 ? new String(new char[]{high, c}) : String.valueOf(c)).getBytes();
					high = 0;
					System.arraycopy(ch, 0, temp, len, ch.length);
					// len++ follows at the end of the loop, so len advances by one less here; for
					// a character that encodes to 2 bytes, len grows by 2 in total.
					len += ch.length - 1;
				}else{
					temp[len] = (byte)b;
				}
			}else{
				temp[len] = (byte)b;
			}
			len++;
		}
		return new ReadonlyByteBuffer(temp,0,len);
	}

	/**
	 * Resets the item cursor that getNextItem walks. A parent-level parent item gets no opening
	 * brace, because its items are written straight into the enclosing object; afterBuild skips
	 * the matching closing brace in the same case.
	 */
	protected void beforeBuild(CompSDO root,IBuffer outBuffer,FormatParam formatParam)throws BaseException {
		formatParam.setItemIndex(0);
		formatParam.setRootElem(getDataElement(formatParam.getFormat().getElemName()));
		//如果是根节点要构建根标签例{"itemName"
		if(formatParam.isRootFlag()){
			outBuffer.write('{');
			outBuffer.write(("\""+root.getDataElement().getXmlNodeName()+"\"").getBytes());
			outBuffer.write(':');
		}
		//如果没有该项或者有项但是不是子级菜单项则都需要写身份标志"{"
		FormatItem pareItem = formatParam.getPareFormatItem();
		if(pareItem != null && pareItem.isParentLevel())
			return;
		outBuffer.write('{');
	}
	
	protected IBuffer afterBuild(CompSDO root,IBuffer outBuffer,FormatParam formatParam)throws BaseException{
		//子级菜单项没有"{"，所以也不写"}"
		FormatItem pareItem = formatParam.getPareFormatItem();
		if(pareItem == null || !pareItem.isParentLevel())
			outBuffer.write('}');
		//根节点需要收尾"}"
		if(formatParam.isRootFlag()){
			outBuffer.write('}');
		}
		return outBuffer;
	}
	
	/**
	 * Returns null when no item is left to write. Otherwise it moves the cursor one past the
	 * chosen item and starts the item's buffer with "name": for every item except parent-level
	 * ones, whose own items supply the names.
	 */
	protected ItemInfo beforeBuildItem(CompSDO root,FormatParam formatParam)throws BaseException{
		ItemInfo info = new ItemInfo();
		info.item = getNextItem(root,formatParam);
		if(info.item == null)
			return null;
		formatParam.setItemIndex(formatParam.getItemIndex()+1);
		info.buffer = new LinkedByteBuffer();
		//子级菜单项不写名字，其余项写 "名字":
		if(!info.item.isParentLevel()){
			info.buffer.write('\"');
			if(StringTool.isNullOrEmpty(info.item.getTagName()))
				info.buffer.write(getName(info.item).getBytes());
			else
				info.buffer.write(info.item.getTagName().getBytes());
			info.buffer.write('\"');
			info.buffer.write(':');
		}
		return info;
	}
	
	/**
	 * Skips ignored items, and skips items whose data is absent from the root: FMT items need
	 * their subNodeName key and ITEM items their elemName key, unless buildNullTag forces them
	 * out. The cursor is left on the returned item.
	 */
	protected FormatItem getNextItem(CompSDO root,FormatParam formatParam)throws BaseException{
		FormatItem item;
		Format format = formatParam.getFormat();
		//不会操作超出index
		while(formatParam.getItemIndex() < format.getItemList().size()){
			item = format.getItemList().get(formatParam.getItemIndex());
			if(!item.isItemIgnr() && (item.isBuildNullTag() 
				|| ((item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_FMT || root.getItemList().containsKey(item.getSubNodeName())) && (item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM || root.getItemList().containsKey(item.getElemName()))))){
				return item;
			}
			formatParam.setItemIndex(formatParam.getItemIndex()+1);
		}
		return null;
	}
	
	/**
	 * A comma is written only when getNextItem finds another item to output, so the object never
	 * gets a trailing comma; the cursor ends on that item, which beforeBuildItem then picks up
	 * again.
	 */
	protected boolean afterBuildItem(CompSDO root,ItemInfo info,FormatParam formatParam)throws BaseException{
		Format format = formatParam.getFormat();
		if(formatParam.getItemIndex() < format.getItemList().size()){
			FormatItem next = getNextItem(root,formatParam);
			if(next!=null){
				info.buffer.write(',');
				return true;
			}
		}
		return false;
	}

	/**
	 * A null value stays null, so pack writes a bare null. Non-string types pass through
	 * unchanged.
	 */
	protected IBuffer encoding(FormatItem item,IBuffer outBuffer,FormatParam formatParam)throws BaseException {
		IBuffer buffer;
		buffer = new LinkedByteBuffer();
		if(outBuffer == null)
			return null;
		outBuffer.reset();
		DataElemItem elemItem = formatParam.getRootElem().getItemList().get(item.getElemName());
		if(elemItem == null ){
			throw new BaseException("10004",new Object[]{"DataElemItem", item.getElemName()});
		}
		//字符型需要转义
		if(elemItem.getDataDict().getDataType()==SystemParameter.DSTRING || elemItem.getDataDict().getDataType()==SystemParameter.DBINARY){
			// This escapes in the reverse of decoding; a single quote is written as is. The bytes go through
			// the platform default charset.
			byte[] srcByte = outBuffer.getAllData();
    		char[] charArray = new String(srcByte).toCharArray();
    		List<Character> list = new ArrayList<Character>();
    		for (int i = 0; i < charArray.length; i++) {
    			char ch = charArray[i];
    			if (ch == '\\') {
    				list.add('\\');
    				list.add('\\');
    			} else if (ch == '\n') {
    				list.add('\\');
    				list.add('n');
    			} else if (ch == '\r') {
    				list.add('\\');
    				list.add('r');
    			} else if (ch == '\t') {
    				list.add('\\');
    				list.add('t');
    			} else if (ch == '\"') {
    				list.add('\\');
    				list.add('\"');
    			} else {
    				list.add(ch);
    			}
    		}
    		char[] charArrayNew = new char[list.size()];
    		for (int i = 0; i < list.size(); i++) {
    			charArrayNew[i] = list.get(i).charValue();
    		}
			buffer.write(new String(charArrayNew).getBytes());
		}else{
			buffer = outBuffer;
		}
		return buffer;
	}

	/**
	 * Example: a string value abc becomes "abc"; a numeric 12 is written as 12; a missing value
	 * becomes null without quotes.
	 */
	protected IBuffer pack(FormatItem item, IBuffer outBuffer,FormatParam formatParam)throws BaseException {
		IBuffer buffer;
		buffer = new LinkedByteBuffer();
		//没有值时一律写null
		if(outBuffer == null){
			buffer.write("null".getBytes());
			return buffer;
		}
		outBuffer.reset();
		DataElemItem elemItem = formatParam.getRootElem().getItemList().get(item.getElemName());
		if(elemItem == null ){
			throw new BaseException("10004",new Object[]{"DataElemItem", item.getElemName()});
		}
		int b = 0;
		//字符型加引号，其余原样写入
		if(elemItem.getDataDict().getDataType()==SystemParameter.DSTRING || elemItem.getDataDict().getDataType()==SystemParameter.DBINARY){
			buffer.write('\"');
			buffer.write(outBuffer);
			buffer.write('\"');
		}else{
			buffer = outBuffer;
		}
		return buffer;
	}
	
	/**
	 * Accepts null in any letter case. When the first non-space byte is not n or N, the buffer is
	 * rewound to the mark and false is returned. When an n is followed by anything other than ull,
	 * a plain Exception is thrown, which callers turn into error 11001.
	 */
	protected boolean isNull(IBuffer inBuffer)throws Exception{
		inBuffer.mark(VALUE_NULL);
		int b = goFirstFlag(inBuffer);
		if(b != 'n' && b != 'N'){
			inBuffer.goMark(VALUE_NULL);
			return false;
		}
		b = inBuffer.read();
		if(b != 'u' && b != 'U'){
			throw new Exception();
		}
		b = inBuffer.read();
		if(b != 'l' && b != 'L'){
			throw new Exception();
		}
		b = inBuffer.read();
		if(b != 'l' && b != 'L'){
			throw new Exception();
		}
		inBuffer.removeMark(VALUE_NULL);
		return true;
	}
	
	/**
	 * Returns null for a null value, so no element is parsed; for arrays it also consumes the
	 * opening '['.
	 */
	protected IBuffer beforeParseSubFmt(FormatItem item,IBufferFormat subFormat,DataElemItem elemItem, IBuffer inBuffer,int expectSize) throws BaseException {
		try{
			if(isNull(inBuffer)){
				return null;
			}
		}catch(BaseException be){
			throw be;
		}catch(Exception e){
			throw new BaseException("11001",new Object[]{"[/{"});
		}
		//数组第一步要跳过"["
		if(elemItem.isArray()){
			int b = goFirstFlag(inBuffer);
			if(b != '['){
				throw new BaseException("11001",new Object[]{"["});
			}
		}
		return inBuffer;
	}

	/**
	 * Nothing is left to consume: for arrays afterParseSubItem has already read the closing ']'.
	 */
	protected void afterParseSubFmt(FormatItem item,DataElemItem elemItem, IBuffer inBuffer)throws BaseException {
	}
	
	/**
	 * Example: for [] the first call sees ']' and returns the fresh SubInfo unchanged. Otherwise
	 * the buffer is rewound so the element's first byte stays unread, null elements are flagged,
	 * and isContinue asks the caller to parse one more element.
	 */
	protected SubInfo beforeParseSubItem(FormatItem item,IBufferFormat subFormat,DataElemItem elemItem, IBuffer inBuffer,FormatParam formatParam) throws BaseException {
		SubInfo info = new SubInfo();
		//数组首先看括号里空不空
		if(elemItem.isArray()){
			inBuffer.mark(VALUE_START);
			int b = goFirstFlag(inBuffer);
			//判断数组出口
			if(b == ']'){
				inBuffer.removeMark(VALUE_START);
				return info;
			}
			//如果数组还有值或者是null开始解析
			else{
				inBuffer.goMark(VALUE_START);
				try{
					if(isNull(inBuffer)){
						info.isNull = true;
					}
					//不是空说明是正确值 直接返回
					else{
						info.subBuffer = inBuffer.getBuffer();
					}
				}catch(Exception e){
					throw new BaseException("11001",new Object[]{"Number"});
				}
				info.isContinue = true;
			}
		}else{
			inBuffer.mark(VALUE_START);
			int b = goFirstFlag(inBuffer);
			if(b == ']'){
				inBuffer.removeMark(VALUE_START);
				return info;
			}
			//还有值开始解析
			else{
				inBuffer.goMark(VALUE_START);
				try{
					if(isNull(inBuffer)){
						info.isNull = true;
					}else{
						info.subBuffer = inBuffer.getBuffer();
					}
				}catch(Exception e){
					throw new BaseException("11001",new Object[]{"Number"});
				}
				info.isContinue = true;
			}
		}
		return info;
	}

	/**
	 * Between array elements a comma means another element follows and ']' ends the array; a
	 * non-array value reads nothing and stops after one element.
	 */
	protected boolean afterParseSubItem(FormatItem item,IBufferFormat subFormat,DataElemItem elemItem, IBuffer inBuffer,FormatParam formatParam) throws BaseException {
		if(elemItem.isArray()){
			inBuffer.mark(VALUE_START);
			int b = goFirstFlag(inBuffer);
			if(b == ']'){
				inBuffer.removeMark(VALUE_START);
				return false;
			}else if(b == ','){
				inBuffer.removeMark(VALUE_START);
				return true;
			}
			throw new BaseException("11001",new Object[]{",/]"});
		}
		return false;
	}

	/**
	 * The field's item must be a data element or abstract type. When the value is absent or an
	 * empty array, the result depends on isNotNull(): false gives error 11008, true writes null
	 * and returns false so no element is built.
	 */
	protected boolean beforeBuildSubFmt(FormatItem item,IBufferFormat subFormat,FieldSDO field, IBuffer outBuffer) throws BaseException {
		//数组和单独子级菜单项都一样，必须是记录型才有子标签
		if(field.getDataElemItem().getItemType()!=SystemParameter.ELEM_ITEMTYPE_DATAELEM && field.getDataElemItem().getItemType()!=SystemParameter.ELEM_ITEMTYPE_ABSTRACT){
			throw new BaseException("10004",new Object[]{"SubNode.type",item.getSubNodeName()+"."+field.getDataElemItem().getItemType()});
		}
		//值为null或者数组size==0时写null
		if((field == null || 
				(
						(
								(!field.isArray())&&(field.get(0)==null)
						)
				||(field.isArray()&&field.get().size()==0))
				)){
			if(!item.isNotNull()){
				throw new BaseException("11008",new Object[]{item.getSubNodeName()});
			}
			else{
				outBuffer.write("null".getBytes());
				return false;
			}
		}else{
			if(field.isArray())
				outBuffer.write('[');
			return true;
		}
	}

	/**
	 * Closes only arrays, matching the '[' written by beforeBuildSubFmt.
	 */
	protected void afterBuildSubFmt(FormatItem item,FieldSDO field,IBuffer outBuffer)throws BaseException {
		if(field.isArray()){
			outBuffer.write(']');
		}
	}

	/**
	 * Each element is written in full, null for a null record, followed by a comma unless isLast
	 * is set. Example: three records give a,b,c inside the brackets.
	 */
	protected void buildSubItem(FormatItem item,IBufferFormat subFormat, DataElemItem elemItem,CompSDO sdo, boolean isLast, IBuffer outBuffer,String encoding,FormatParam formatParam)throws BaseException {
		IBuffer subBuffer = new LinkedByteBuffer();
		//sdo为null时写null
		if(sdo==null){
			subBuffer.write("null".getBytes());
		}else{
			subBuffer.write(subFormat.IOFBuildFmt(encoding,sdo,formatParam));
		}
		outBuffer.write(subBuffer);
		if(!isLast)
			outBuffer.write(',');
	}
}
