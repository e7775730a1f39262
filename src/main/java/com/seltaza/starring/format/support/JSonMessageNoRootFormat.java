/*
 * Parses and builds a JSON object whose fields sit directly inside the braces, reusing the base
 * JSON handler and changing only the start and end hooks. Parsing requires '{' first and, once the
 * items are read, handles the items that were absent. Building wraps the output in braces unless
 * the parent item is parent-level, in which case nothing is written around the items.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;

import java.util.List;

public class JSonMessageNoRootFormat extends JSonMessageFormat {

	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// Cleared first so that names from an earlier parse with the same param do not hide
		// missing items in afterParse.
		formatParam.getProccessed().clear();
		
		formatParam.setRootElem(this.getDataElement(formatParam.getFormat().getElemName()));
		int firstFlag = -1;
		
		firstFlag = this.goFirstFlag(inBuffer);
		// Anything other than '{' as the first character found ends parsing with error 11001.
		if(firstFlag != '{'){
			throw new BaseException("11001", new Object[]{"{"});
		}
		
		return true;
	}
	
	@Override
	protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();
		List<FormatItem> itemList = format.getItemList();
		for(FormatItem item : itemList){
			if(item.isItemIgnr() || item.isParentLevel()){
				continue;
			}

			String name = this.getName(item);
			if(formatParam.getProccessed().containsKey(name)){
				continue;
			}
			
			// An absent item not flagged notNull raises 11008; a flagged one gets an empty field,
			// built from the root element's definition, placed into root.
			if(! item.isNotNull()){
				throw new BaseException("11008",new Object[]{name});
			}
			
			DataElemItem elemItem = formatParam.getRootElem().getItemList().get(name);
			if(null == elemItem){
				throw new BaseException("10004",new Object[]{"ElemName",name});
			}
			
			FieldSDO field = new FieldSDO(elemItem);
			root.set(field.getElementName(), field);
		}
	}
	
	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		formatParam.setItemIndex(0);
		formatParam.setRootElem(this.getDataElement(formatParam.getFormat().getElemName()));
		
		FormatItem pareItem = formatParam.getPareFormatItem();
		// A parent-level parent item gets no opening brace, matching afterBuild, which then skips
		// the closing one.
		if(null != pareItem && pareItem.isParentLevel()){
			return;
		}
		
		outBuffer.write('{');
	}
	
	@Override
	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException{
		FormatItem pareItem = formatParam.getPareFormatItem();
		if(null == pareItem || ! pareItem.isParentLevel()){
			outBuffer.write('}');
		}
		
		return outBuffer;
	}
}
