/*
 * Parses a byte array into, or builds a byte array from, a named message format. Each call fills a
 * new root FormatParam with the format name, the endpoint id from the DtaInfo instance, the group
 * index, the injected register and a new StandardSerialization. It then asks the register for the
 * matching IFormat and delegates to it, so the register must be set before any call.
 */
package com.seltaza.starring.format;

import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.struct.dta.DtaInfo;

public class FormatTool {
	private AbstractFormatRegister abstractFormatRegister;

	public AbstractFormatRegister getAbstractFormatRegister() {
		return abstractFormatRegister;
	}

	public void setAbstractFormatRegister(
			AbstractFormatRegister abstractFormatRegister) {
		this.abstractFormatRegister = abstractFormatRegister;
	}
	public void parse(String formatName, byte[] bytes){
		parse( formatName, bytes, 0);
	}

	public void parse(String formatName, byte[] bytes, int idx) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		FormatParam param = new FormatParam();
		param.setFormatName(formatName);
		param.setEpId(dtaInfo.getTpId());
		// The idx argument becomes the group id; the overloads without an index pass 0.
		param.setGroupId(idx); 
		param.setFormatRegister(abstractFormatRegister);
		param.setSerialization(new StandardSerialization());
		param.setRootFlag(true);
		IFormat fmt = abstractFormatRegister.getFormat(param);
		// The whole array is parsed from offset 0 whatever idx is, and the parse result is not
		// returned.
		fmt.IOFParseFmt(bytes, 0, bytes.length, param);
	}
	public byte[] build(String formatName) {
		return build(formatName, 0);
	}
	public byte[] build(String formatName, int idx) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		FormatParam param = new FormatParam();
		param.setFormatName(formatName);
		param.setEpId(dtaInfo.getTpId());
		param.setGroupId(idx);
		param.setFormatRegister(abstractFormatRegister);
		param.setSerialization(new StandardSerialization());
		param.setRootFlag(true);
		IFormat fmt = abstractFormatRegister.getFormat(param);
		// Returns whatever the handler builds, including null from handlers that do not build
		// bytes.
		return fmt.IOFBuildFmt(param);
	}
	
}
