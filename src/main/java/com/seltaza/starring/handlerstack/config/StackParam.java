package com.seltaza.starring.handlerstack.config;

import com.seltaza.starring.handlerstack.IHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a stack name and its ordered handler list.
 */
public class StackParam {
	private String name;
	private List<IHandler> handlerList;
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name 要设置的 name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return handlerList
	 */
	public List<IHandler> getHandlerList() {
		return handlerList;
	}

	/**
	 * @param handlerList 要设置的 handlerList
	 */
	public void setHandlerList(List<IHandler> handlerList) {
		this.handlerList = handlerList;
	}
	/**
	 * 添加 handler 到 handlerList
	 * @param handler
	 */
	public void addHandler(IHandler handler){
		// handlerList is created here when setHandlerList has not been called first.
		if (this.handlerList == null) {
			this.handlerList = new ArrayList<IHandler>();
		}
		this.handlerList.add(handler);
	}
}
