/*
 * Builds or parses a file for one flow step, using the injected fileFormat. The step's operation
 * type decides which: 2 builds and any other value parses. Both use the current DtaInfo's tpId and
 * service name plus the step's file format name. fileFormat must be set before process runs. init,
 * stop and handlerException do nothing, so the file step has no setup, cleanup or recovery of its
 * own.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.format.IFileFormat;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.FilePart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件报文基础模块，对文件相关的数据进行操作
 */
public class FileModule implements IModule {

	/**
	 * Two %s slots, filled with the file format name and then "Build" or "Parse", followed by the
	 * platform line separator.
	 */
	public static final String LOG = "Fmt[%s] Type[%s]" + SysDef.LINE_SP;

	private IFileFormat fileFormat;

	public IFileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(IFileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	/*
	 * (non-Javadoc)
	 * @see com.seltaza.starring.bpm.flow.IModule#init(java.lang.String,
	 * int, com.seltaza.starring.struct.flow.Part)
	 */
	public void init(String tpid, int idx, Part module) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.seltaza.starring.bpm.flow.IModule#process(java.lang.String,
	 * int, com.seltaza.starring.struct.flow.Part,
	 * com.seltaza.starring.log.FlowLogItem,
	 * java.util.concurrent.ConcurrentHashMap)
	 */
	public void process(String tpid, int idx, Part module, FlowLogItem logItem,
			ConcurrentHashMap<String, String> eventMap) {
		// The engine routes a step here by its type name, so the Part is expected to be a
		// FilePart; any other Part fails this cast.
		FilePart part = (FilePart) module;

		// 操作类型 2 为组包，其余为解包
		String typeStr = (part.getOperType() == 2) ? "Build" : "Parse";

		TransLog.getInstance().debug(
				FlowParam.PART_TYPE_NAME.get(module.getType()) + ":" + module.getName() + " [" + typeStr + ":"
						+ part.getFileOperFormat() + "]");

		// Records which format and operation ran in the step's log item, for example "Fmt[X]
		// Type[Build]".
		logItem.setBody(String.format(LOG, part.getFileOperFormat(), typeStr));

		DtaInfo dtaInfo = DtaInfo.getInstance();
		if (part.getOperType() == 2) {
			fileFormat.buildFile(dtaInfo.getTpId(), dtaInfo.getSvcName(), part.getFileOperFormat());
		} else {
			fileFormat.parseFile(dtaInfo.getTpId(), dtaInfo.getSvcName(), part.getFileOperFormat());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.seltaza.starring.bpm.flow.IModule#stop(java.lang.String,
	 * int, com.seltaza.starring.struct.flow.Part)
	 */
	public void stop(String tpid, int idx, Part module) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.seltaza.starring.bpm.flow.IModule#handlerException(java.
	 * lang.String, int, com.seltaza.starring.struct.flow.Part,
	 * java.lang.Exception)
	 */
	public void handlerException(String tpid, int idx, Part module, Exception e) {
	}
}
