/*
 * Parses XML messages into data objects and builds XML from them, by filling in the parse and
 * build hooks of AbstractBufferFormat. When parsing, beforeParse reads the root tag and sets
 * status to ATTRIBUTE. beforeParseItem then reads name="value" pairs until '>' switches status to
 * NODE, and after that reads child elements. decoding unescapes each value, and afterParse checks
 * the closing root tag and handles items the message lacked. When building, beforeBuild splits the
 * items into attribute and node lists and opens the root tag. beforeBuildItem and afterBuildItem
 * then wrap each value, encoding escapes it, and afterBuild closes the tag. The hooks share
 * status, rootLabel, proccessed and the list indexes through fields, so they depend on being
 * called in this order on one instance.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses and builds XML format messages.
 */
public class XMLMessageFormat extends AbstractBufferFormat{
	
	/**
	 * Mark names set on the input buffer. Each mark is later either returned to with goMark or
	 * dropped with removeMark, and TRY is reused by several methods.
	 */
	private static final String NAME_START = "XML_NAME_START";
	private static final String VALUE_START = "XML_VALUE_START";
	private static final String TRY = "XML_TRY";
	private static final String TRY_SKIP = "XML_TRY_SKIP";
	private static final String TRY_NAME = "XML_TRY_NAME";
	private static final String TRY_SUB = "XML_TRY_SUB";
	/**
	 * CDATA delimiters as bytes in the platform default charset, written by encoding and matched
	 * by decoding.
	 */
	private static final byte [] CDATA_START = "<![CDATA[".getBytes();
	private static final byte [] CDATA_END = "]]>".getBytes();
	
	/**
	 * Bit values tested with & against status, although the code only ever assigns one of them at
	 * a time.
	 */
	private static final int ROOT = 1;
	private static final int ATTRIBUTE = 2;
	private static final int NODE = 4;
	
	/**
	 * Maps each element or sub node name matched during parsing to its item; afterParse looks
	 * names up here to find items that were absent from the message.
	 */
	private Map<String , FormatItem> proccessed = new HashMap<String , FormatItem>();
	
	//attribute index
	private int attrIndex = 0;
	
	//attribute items
	private List<FormatItem> attrList = null;
		
	//node index
	private int nodeIndex = 0;
	
	//node items
	private List<FormatItem> nodeList = null;
	
	//root node label
	private String rootLabel = null;
	
	//whether attributes or nodes are being processed
	private int status = 0;
	
	private boolean needAttrEnd = false;

	/**
	 * Accepts only XML formats.
	 */
	@Override
	public boolean checkFormat(FormatParam formatParam) {
		if(formatParam.getFormat().getFmtType()!=SystemParameter.FORMAT_FMTTYPE_XML){
			return false;
		}
		return true;
	}
	
	public String getRootLabel() {
		return rootLabel;
	}

	public void setRootLabel(String rootLabel) {
		this.rootLabel = rootLabel;
	}

	public int getNodeIndex() {
		return nodeIndex;
	}

	public void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public List<FormatItem> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<FormatItem> nodeList) {
		this.nodeList = nodeList;
	}

	/**
	 * Skips whitespace and comments.
	 * @param inBuffer
	 * @return false if the buffer ends inside a comment
	 */
	private boolean skipEmpty(IBuffer inBuffer) {
		// Consumes whitespace and complete comments. The TRY_SKIP mark lets it step back over the
		// byte it just read, so the next read returns the first significant byte; for example, "
		// <!-- x --> <a" leaves the position at the '<' of "<a".
		while (true) {
			inBuffer.mark(TRY_SKIP);
			int b = inBuffer.read();
			if (b == '\r' || b == '\n' || b == ' ' || b == '\t') {
				inBuffer.removeMark(TRY_SKIP);
			} else if (b == '<') {
				// A '<' not followed by "!--" opens a tag, so the position rewinds to before the
				// '<'.
				if (!inBuffer.skip("!--".getBytes())) {
					inBuffer.goMark(TRY_SKIP);
					return true;
				}
				if (inBuffer.skipTo("-->".getBytes())) {
					inBuffer.skip(3);
					inBuffer.removeMark(TRY_SKIP);
				} else {
					// An unterminated comment consumes the rest of the buffer and reports false.
					inBuffer.skipEnd();
					inBuffer.removeMark(TRY_SKIP);
					return false;
				}
			} else {
				inBuffer.goMark(TRY_SKIP);
				return true;
			}
		}
	}
	
	/**
	 * Skips whitespace and comments and reads the next byte.
	 * @param inBuffer
	 * @return the next byte, or -1 if nothing is left
	 */
	private int goFirstFlag(IBuffer inBuffer){
		// Returns -1 both when the input ends inside a comment and when the read after the skip
		// finds nothing left.
		if(skipEmpty(inBuffer)){
			return inBuffer.read();
		}
		return -1;
	}
	
	/**
	 * Moves to the end of the name and returns it.
	 * @param inBuffer
	 * @return the name, or null at the end of the buffer
	 */
	private String readName(IBuffer inBuffer){
		String name = null;
		// Name characters are ASCII letters, digits and '_' only, so "<ns:a>" yields "ns". If the
		// first byte is not a name character, the result is an empty string. If the buffer ends
		// before any other non-name byte appears, the result is null, even when name bytes were
		// read.
		inBuffer.mark(NAME_START);
		while(true){
			inBuffer.mark(TRY_NAME);
			int b = inBuffer.read();
			if (b == '_' || b >= '0' && b <= '9' || b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' ) {
				inBuffer.removeMark(TRY_NAME);
			}else{
				if(b!=-1){
					inBuffer.goMark(TRY_NAME);
					IBuffer temp = inBuffer.getBuffer(NAME_START);
					name = new String(temp.getAllData());
				}else{
					inBuffer.goMark(TRY_NAME);
				}
				inBuffer.removeMark(NAME_START);
				return name;
			}
		}
	}
	
	/**
	 * Skips the XML declaration and reads the root node; returns false when the root node is empty.
	 */
	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();
		//skip the XML declaration
		if(inBuffer.skip("<?".getBytes())){
			if(!inBuffer.skipTo("?>".getBytes())){
				throw new BaseException("11001", new Object[]{"?>"});
			}
			inBuffer.skip(2);
		}
		int b = goFirstFlag(inBuffer);
		if(b!='<'){
			throw new BaseException("11001", new Object[]{"<"});
		}
		String name = readName(inBuffer);
		if(name==null){
			throw new BaseException("11010");
		}
		// Only a top-level format (one with no parent item) checks the root name against the data
		// element's XML node name; a nested format accepts any root name.
		if(null == formatParam.getPareFormatItem()){
			DataElement rootElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM,format.getElemName());
			
			if(!name.equals(rootElem.getXmlNodeName())){
				throw new BaseException("11001", new Object[]{"<"+rootElem.getXmlNodeName()+">"});
			}
		}
		
		//return directly when the root node is empty or self-closed
		inBuffer.mark(TRY);
		try{
			b = goFirstFlag(inBuffer);
			if(b=='>'){
				b = goFirstFlag(inBuffer);
				// The closing name must follow "</" directly, with no whitespace between them.
				if(b=='<'&&inBuffer.read()=='/'){
					if(!inBuffer.skip((name+">").getBytes())){
						// The closing tag is matched against the root label read above; returning
						// false reports an empty root, as does the self-closed case below.
						throw new BaseException("11001", new Object[]{"</"+name+">"});
					}
					return false;
				}
			}else if(b=='/'){
				if(inBuffer.read()!='>'){
					throw new BaseException("11001", new Object[]{"/>"});
				}else{
					inBuffer.removeMark(TRY);
					return false;
				}
			}
			inBuffer.goMark(TRY);
			status = ATTRIBUTE;
			rootLabel = name;
			return true;
		}finally{
			inBuffer.removeMark(TRY);
		}
	}
	
	/**
	 * Returns the sub node name, or the element name when no sub node name is set.
	 * @param item
	 * @return
	 */
	protected String getElemName(FormatItem item){
		if(StringTool.isNullOrEmpty(item.getSubNodeName()))
			return item.getElemName();
		return item.getSubNodeName();
	}
	
	/**
	 * Reads the closing root tag and checks the items that were not parsed.
	 */
	@Override
	protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();
		// ROOT is set only when beforeParseItem met "</". It rewound to the '<', so the whole
		// closing tag is read here. After a self-closed root with attributes, status is not ROOT
		// and no closing tag is read.
		if((status & ROOT)==ROOT){
			status = 0;
			int b = goFirstFlag(inBuffer);
			if(b!='<'){
				throw new BaseException("11001", new Object[]{"<"});
			}
			String flag = "/"+rootLabel+">";
			if(!inBuffer.skip(flag.getBytes())){
				throw new BaseException("11001", new Object[]{"<"+flag});
			}
		}
		List<FormatItem> itemList = format.getItemList();
		for(FormatItem item : itemList ){
			if(item.isItemIgnr()||item.isParentLevel()){
				continue;
			}
			String name = getElemName(item);
			// An absent item whose isNotNull flag is false raises 11001. An absent item whose flag
			// is true gets an empty FieldSDO built from its data element item.
			if(!proccessed.containsKey(name)){
				if(!item.isNotNull()){
					throw new BaseException("11001", new Object[]{name});
				}
				DataElement rootElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM,format.getElemName());
				DataElemItem elemItem = rootElem.getItemList().get(name);
				if(elemItem==null){
					throw new BaseException("10004", new Object[]{"DataElemItem",name});
				}
				FieldSDO field = new FieldSDO(elemItem);
				root.set(field.getElementName(), field);
			}
		}
	}

	

	@Override
	protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();
		String name = null;
		inBuffer.mark(TRY);
		// Dispatches on the first significant byte: '>' ends the attribute list, '/' self-closes,
		// '<' starts a child or the closing root tag, and anything else begins an attribute name.
		int b = goFirstFlag(inBuffer);
		{
			if(b=='>'){
				if((status & ATTRIBUTE) != ATTRIBUTE){
					throw new BaseException("11001", new Object[]{"<"});
				}
				// TRY is removed before the recursive call because the recursion sets its own TRY
				// mark, and then reads the first child.
				status = NODE;
				inBuffer.removeMark(TRY);
				return beforeParseItem(inBuffer,formatParam);
			}else if(b=='/'){
				// "/>" is rejected when the format uses paired tags; otherwise null is returned
				// with no item.
				if(isDblFlag(format))
					throw new BaseException("11011", new Object[]{"/"});
				if(inBuffer.read()!='>'){
					throw new BaseException("11001", new Object[]{">"});
				}
				inBuffer.removeMark(TRY);
				return null;
			}else if(b=='<'){
				if((status & NODE)!=NODE){
					throw new BaseException("11001", new Object[]{"<"});
				}
				// After '<', an empty name followed by '/' means "</". The position rewinds to the
				// '<' so that afterParse can read the whole closing tag.
				name = readName(inBuffer);
				if(StringTool.isNullOrEmpty(name)){
					b = inBuffer.read();
					if(b=='/'){
						inBuffer.goMark(TRY);
						status = ROOT;
						return null;
					}else{
						throw new BaseException("11001", new Object[]{"some names"});
					}
				}
			}else{
				if(b==-1){
					throw new BaseException("11006");
				}else{
					if((status & ATTRIBUTE)!=ATTRIBUTE){
						throw new BaseException("11001", new Object[]{"<"});
					}else{
						// Rewinds to before the attribute's first byte and reads its name from
						// there.
						inBuffer.goMark(TRY);
						if(!skipEmpty(inBuffer)){
							throw new BaseException("11006");
						}
						name = readName(inBuffer);
					}
				}
			}
		}
		if(name==null){
			throw new BaseException("11010");
		}
		
		List<FormatItem> list = format.getItemList();
		ItemInfo info = null;
		// The first match in item order wins. A match is checked on elemName first, then on
		// subNodeName for format items. For parent-level format items it searches the sub format's
		// items and records that sub format's element name in LevelElement.
		for (FormatItem item : list) {
			if(item.getElemName().equals(name)){
				info = new ItemInfo();
				info.item = item;
				proccessed.put(name, item);
				break;
			}
			if(item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_FMT)
				continue;
			if(name.equals(item.getSubNodeName())){
				info = new ItemInfo();
				info.item = item;
				info.subFormat = item.getSubName();
				proccessed.put(name, item);
				break;
			}else{
				if(item.isParentLevel()){
					Format subFmt = (Format)PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
					ArrayList<FormatItem> itemList = subFmt.getItemList();
					for(FormatItem formatItem : itemList){
						if(formatItem.getElemName().equals(name)||name.equals(formatItem.getSubNodeName())){
							info = new ItemInfo();
							info.item = formatItem;
							info.LevelElement = subFmt.getElemName();
							proccessed.put(name, formatItem);
							if(name.equals(formatItem.getSubNodeName()))
								info.subFormat = formatItem.getSubName();
							break;
						}
					}
					if(null != info)
						break;
				}
			}
		}
		if(info==null){
			throw new BaseException("11011", new Object[]{name});
		}
		// Whitespace around '=' is skipped, and the value runs up to the next double quote,
		// excluding both quotes; ` id = "7"` gives "7". Single-quoted values raise 11001.
		if((status & ATTRIBUTE)==ATTRIBUTE){
			if(goFirstFlag(inBuffer)!='='){
				throw new BaseException("11001", new Object[]{"="});
			}
			if(goFirstFlag(inBuffer)!='"'){
				throw new BaseException("11001", new Object[]{"\""});
			}
			inBuffer.mark(VALUE_START);
			if(!inBuffer.skipTo("\"".getBytes())){
				throw new BaseException("11001", new Object[]{"\""});
			}
			info.buffer = inBuffer.getBuffer(VALUE_START);
			inBuffer.removeMark(VALUE_START);
			inBuffer.skip(1);
		}else{
			// For a plain item after '>', the value ends at the first "</name>", and that end tag
			// is consumed but not included in the value.
			b = goFirstFlag(inBuffer);
			if(b=='>'){
				if(null==info.subFormat){
					String end = "</"+name+">";
					inBuffer.mark(VALUE_START);
					if(!inBuffer.skipTo(end.getBytes())){
						throw new BaseException("11001", new Object[]{end});
					}
					info.buffer = inBuffer.getBuffer(VALUE_START);
					inBuffer.removeMark(VALUE_START);
					inBuffer.skip(end.length());
				}else{
					getSubFormatBuffer(inBuffer, info, name);
				}
			}else if(b=='/'){
				// "<name/>" clears the item and removes the name from proccessed, so afterParse
				// treats the element as absent.
				if(inBuffer.read()!='>'){
					throw new BaseException("11001", new Object[]{">"});
				}else{
					info.item = null;
					proccessed.remove(name);
				}
			}else{
				// Any other byte after the name, such as an attribute on the child, goes to
				// getSubFormatBuffer, which restarts from the element's '<'.
				getSubFormatBuffer(inBuffer, info, name);
			}
		}
		inBuffer.removeMark(TRY);
		return info;
	}
	
	/**
	 * Collects the buffer of all consecutive sub nodes with the given name.
	 * @param inBuffer
	 * @param info
	 * @param name
	 */
	private void getSubFormatBuffer(IBuffer inBuffer, ItemInfo info, String name){
		// Rewinding to TRY, set before the element's '<', makes the collected buffer include the
		// opening tags.
		inBuffer.goMark(TRY);
		inBuffer.mark(VALUE_START);
		String start = "<"+name;
		String end = null;
		Format subFormat = (Format)PoolOperate.getResData(PoolOperate.FORMAT, info.subFormat);
		// An end marker of "/>" is used for single-tag sub formats and "</name>" otherwise.
		if(!isDblFlag(subFormat)){
			end = "/>";
		}else{
			end = "</"+name+">";
		}
		while(true){
			inBuffer.mark(TRY_SUB);
			// A sibling is taken only if it starts with "<name" and the next byte is not a name
			// character; "<record" stops a run of "<rec" elements, because readName returns "ord".
			// The first sibling that fails is left unread, and the buffer spans all the
			// consecutive ones before it.
			if(!skipEmpty(inBuffer)||!inBuffer.skip(start.getBytes())||!StringTool.isNullOrEmpty(readName(inBuffer))){
				inBuffer.goMark(TRY_SUB);
				inBuffer.removeMark(TRY_SUB);
				break;
			}
			inBuffer.removeMark(TRY_SUB);
			inBuffer.skipTo(end.getBytes());
			inBuffer.skip(end.length());
		}
		info.buffer = inBuffer.getBuffer(VALUE_START);
		inBuffer.removeMark(VALUE_START);
	}

	@Override
	protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return true;
	}

	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer, int expectSize) throws BaseException {
		if(item.isItemIgnr())
			return null;
		return inBuffer.getBuffer();
	}

	@Override
	protected void afterParseSubFmt(FormatItem item, DataElemItem elemItem, IBuffer inBuffer) throws BaseException {
		// Puts status back to NODE so that the elements following a nested format are parsed as
		// child nodes.
		status = NODE;
	}

	@Override
	protected SubInfo beforeParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		SubInfo info = new SubInfo();
		
		// If only whitespace or comments remain, the SubInfo keeps its default isContinue.
		// Otherwise the position rewinds, and the same buffer is handed on for the next record.
		if(!skipEmpty(inBuffer)){
			throw new BaseException("11006");
		}
		inBuffer.mark(TRY);
		if(inBuffer.read()==-1){
			inBuffer.removeMark(TRY);
		}else{
			inBuffer.goMark(TRY);
			info.isContinue = true;
			info.subBuffer = inBuffer;
		}
		return info;
	}

	@Override
	protected boolean afterParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return true;
	}

	@Override
	protected IBuffer unpack(FormatItem item, IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		if(item.isItemIgnr())
			return null;
		return inBuffer;
	}

	@Override
	protected IBuffer decoding(FormatItem item, IBuffer inBuffer) throws BaseException {
		// Node values have leading whitespace and comments skipped; attribute values keep theirs.
		if((status & NODE)==NODE){
			if(!skipEmpty(inBuffer)){
				throw new BaseException("11006");
			}
		}
		// The CDATA content is returned up to CDATA_END, not including it. No entity decoding is
		// applied to that content.
		if(inBuffer.skip(CDATA_START)){
			inBuffer.mark(VALUE_START);
			if(!inBuffer.skipTo(CDATA_END)){
				throw new BaseException("11006");
			}
			return inBuffer.getBuffer(VALUE_START);
		}else{
			int size = 0,b=0;
			// Entity decoding only shrinks the data, so the input length is an upper bound; for
			// example, "&amp;" takes five bytes in and one out.
			byte [] buffer = new byte[inBuffer.getLength()];
			// Only the five named entities are decoded, and any other '&' sequence, such as
			// "&#60;", raises 11011.
			while((b=inBuffer.read())!=-1){
				if(b=='&'){
					if(inBuffer.skip("lt;".getBytes())){
						buffer[size] = '<';
					}else if(inBuffer.skip("gt;".getBytes())){
						buffer[size] = '>';
					}else if(inBuffer.skip("amp;".getBytes())){
						buffer[size] = '&';
					}else if(inBuffer.skip("apos;".getBytes())){
						buffer[size] = '\'';
					}else if(inBuffer.skip("quot;".getBytes())){
						buffer[size] = '"';
					}else{
						throw new BaseException("11011", new Object[]{"&"});
					}
				}else if(b=='<'&&(item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM||(StringTool.isNullOrEmpty(item.getSubName())&&StringTool.isNullOrEmpty(item.getSubExpr())))){
					if((status & NODE)!=NODE){
						throw new BaseException("11001", new Object[]{"<"});
					}
					if(!inBuffer.skip("!--".getBytes()))
						throw new BaseException("11001", new Object[]{"!--"});
					if(!inBuffer.skipTo("-->".getBytes()))
						throw new BaseException("11001", new Object[]{"-->"});
					inBuffer.skip(3);
					continue;
				}else{
					buffer[size] = (byte) b;
				}
				size++;
			}
			//trim trailing whitespace of node values
			if((status & NODE)==NODE){
				while(size>0&&(buffer[size-1]=='\r'||buffer[size-1]=='\n'||buffer[size-1]==' '||buffer[size-1]=='\t')){
					size--;
				}
			}
			return new ReadonlyByteBuffer(buffer, 0, size);
		}
	}

	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// Resets all build state so that one instance can build again.
		this.attrIndex = 0;
		this.nodeIndex = 0;
		this.attrList = new ArrayList<FormatItem>();
		this.nodeList = new ArrayList<FormatItem>();
		this.needAttrEnd = false;
		Format format = formatParam.getFormat();
		for(int i=0;i<format.getItemList().size();i++){
			FormatItem item = format.getItemList().get(i);
			String name = getName(item);
			FieldSDO field = root.get(name);
			// A field that is missing, or that is not an array and has a null first value, raises
			// 11008 unless the item's isNotNull flag is true, in which case the item is skipped.
			// The ignore check comes after this, so a missing ignored item still raises 11008.
			if(field==null||!field.isArray()&&field.get(0)==null){
				if(!item.isNotNull())
					throw new BaseException("11008", new Object[]{name});
				continue;
			}
			if(item.isItemIgnr())
				continue;
			DataElement rootElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM,format.getElemName());
			
			DataElemItem elem = rootElem.getItemList().get(name);
			
			// Attribute items may not have a sub node name. Both lists keep the format's item
			// order.
			if(elem.getNodeType()==SystemParameter.ELEM_NODETYPE_ATT){
				if(!StringTool.isNullOrEmpty(item.getSubNodeName()))
					throw new BaseException("10004", new Object[]{"SubNodeName","null"});
				attrList.add(item);
			}else{
				nodeList.add(item);
			}
		}
		//open the root tag
		if(null == formatParam.getPareFormatItem()){
			this.rootLabel = root.getDataElement().getXmlNodeName();
			outBuffer.write(("<"+rootLabel).getBytes());
		}else if(formatParam.getPareFormatItem().getItemType()==SystemParameter.FORMAT_ITEMTYPE_ITEM&&(!StringTool.isNullOrEmpty(formatParam.getPareFormatItem().getSubName())||!StringTool.isNullOrEmpty(formatParam.getPareFormatItem().getSubExpr()))){
			this.rootLabel = root.getDataElement().getXmlNodeName();
			outBuffer.write(("<"+rootLabel).getBytes());
		}
	}
	
	private boolean isDblFlag(Format format){
		// An xmlType of 1 selects single self-closing tags, and any other value selects paired
		// tags.
		if(format.getXmlType()==1){
			return false;
		}
		return true;
	}

	@Override
	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		FormatItem pareItem = formatParam.getPareFormatItem();
		// With no attributes and no nodes, nothing else wrote the '>', so a top-level empty root
		// builds "<root></root>".
		if(attrList.size()==0&&nodeList.size()==0&&(pareItem==null||!pareItem.isParentLevel())){
			outBuffer.write('>');
		}
		// The closing tag is left out under a non-plain parent item, because buildSubItem writes
		// "</subNodeName>" there.
		if(null != formatParam.getPareFormatItem()&&formatParam.getPareFormatItem().getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM){
			return outBuffer;
		}
		outBuffer.write(("</"+rootLabel+">").getBytes());
		return outBuffer;
	}

	@Override
	protected ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam) throws BaseException {
		ItemInfo info = null;
		FormatItem pareFormatItem = formatParam.getPareFormatItem();
		// A parent-level format writes no attributes; jumping attrIndex to the end goes straight
		// to the nodes.
		if(pareFormatItem!=null&&pareFormatItem.isParentLevel()){
			attrIndex = attrList.size();
		}
		// Attributes come first, each opened as ` name="`; two attributes build ` id="1"
		// type="x">` once afterBuildItem has run. The result is null when both lists are
		// exhausted.
		if(attrIndex<attrList.size()){
			status = ATTRIBUTE;
			info = new ItemInfo();
			info.buffer = new LinkedByteBuffer();
			info.item = attrList.get(attrIndex);
			attrIndex++;
			info.buffer.write((" "+getName(info.item)+"=\"").getBytes());
		}else if(nodeIndex<nodeList.size()){
			status = NODE;
			info = new ItemInfo();
			info.buffer = new LinkedByteBuffer();
			info.item = nodeList.get(nodeIndex);
			// The first node writes the '>' that ends the open tag only when there were no
			// attributes and the parent is not parent-level. When attributes exist, the last
			// attribute's afterBuildItem writes it instead.
			if(0==nodeIndex&&attrList.size()==0&&(pareFormatItem==null||pareFormatItem!=null&&!pareFormatItem.isParentLevel())){
				info.buffer.write('>');
			}
			nodeIndex++;
			// Only plain items get "<elemName>" here; format items get their tags from
			// buildSubItem.
			if(info.item.getItemType()==SystemParameter.FORMAT_ITEMTYPE_ITEM)
				info.buffer.write(("<"+info.item.getElemName()+">").getBytes());
		}
		return info;
	}

	@Override
	protected boolean afterBuildItem(CompSDO root, ItemInfo info, FormatParam formatParam) throws BaseException {
		if(status==ATTRIBUTE){
			info.buffer.write('"');
			// After the last attribute, the open tag is closed, so the nodes that follow are
			// written as element content.
			if(attrIndex==attrList.size()){
				info.buffer.write('>');
			}
		}else if(info.item.getItemType()==SystemParameter.FORMAT_ITEMTYPE_ITEM){
			info.buffer.write(("</"+info.item.getElemName()+">").getBytes());
		}
		return true;
	}

	@Override
	protected boolean beforeBuildSubFmt(FormatItem item, IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer) throws BaseException {
		// A missing field skips the sub format, using the same test as beforeBuild.
		if(field==null||!field.isArray()&&field.get(0)==null){
			return false;
		}
		return true;
	}

	@Override
	protected void afterBuildSubFmt(FormatItem item, FieldSDO field, IBuffer outBuffer) throws BaseException {	}

	@Override
	protected void buildSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, CompSDO sdo, boolean isLast, IBuffer outBuffer, String encoding, FormatParam formatParam) throws BaseException {
		if(sdo!=null){
			// Each record is wrapped as "<subNodeName" plus the sub format's output plus
			// "</subNodeName>". The nested beforeBuild writes no root tag under such a parent, so
			// its output begins with attributes or '>'. Parent-level items are merged with no
			// wrapper.
			if(item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM&&!item.isParentLevel()){
				outBuffer.write(("<"+item.getSubNodeName()).getBytes());
			}
			outBuffer.write(subFormat.IOFBuildFmt(encoding, sdo,formatParam));
			if(item.getItemType()!=SystemParameter.FORMAT_ITEMTYPE_ITEM&&!item.isParentLevel()){
				outBuffer.write(("</"+item.getSubNodeName()+">").getBytes());
			}
		}
	}

	@Override
	protected IBuffer pack(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		return outBuffer;
	}
	
	@Override
	protected IBuffer encoding(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		// Plain items with a sub name or sub expression are returned unescaped, to match the
		// literal '<' handling in decoding.
		if(item.getItemType()==SystemParameter.FORMAT_ITEMTYPE_ITEM&&(!StringTool.isNullOrEmpty(item.getSubName())||!StringTool.isNullOrEmpty(item.getSubExpr()))){
			return outBuffer;
		}
		IBuffer buffer =  new LinkedByteBuffer();
		if(outBuffer==null) outBuffer = new LinkedByteBuffer();
		// With the CDATA flag the value is wrapped raw, without escaping; a null value builds an
		// empty result.
		if(item.isCdataFlag()){
			buffer.write(CDATA_START);
			buffer.write(outBuffer);
			buffer.write(CDATA_END);
		}else{
			int b=0;
			// reset() makes the read start from the value's first byte. Escaping then turns `a<b &
			// "c"` into `a&lt;b &amp; &quot;c&quot;`.
			outBuffer.reset();
			while((b=outBuffer.read())!=-1){
				switch (b) {
				case '<':
					buffer.write("&lt;".getBytes());
					break;
				case '>':
					buffer.write("&gt;".getBytes());
					break;
				case '&':
					buffer.write("&amp;".getBytes());
					break;
				case '\'':
					buffer.write("&apos;".getBytes());
					break;
				case '"':
					buffer.write("&quot;".getBytes());
					break;
				default:
					buffer.write(b);
					break;
				}
			}
		}
		return buffer;
	}
	
}
