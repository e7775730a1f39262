/*
 * Extends Part with a condition String, a map from any Object key to EventKeyPart entries and a
 * DefaultPart; the three are set independently and none is required by the code here.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Map;

public class EventPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private String condition;
	private Map<Object,EventKeyPart> eventKeyList;
	private DefaultPart defaultPart;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Map<Object,EventKeyPart> getEventKeyList() {
		return eventKeyList;
	}

	/**
	 * The map and the DefaultPart are stored by reference, so changes the caller makes afterwards
	 * are seen through the getters.
	 */
	public void setEventKeyList(Map<Object,EventKeyPart> eventKeyList) {
		this.eventKeyList = eventKeyList;
	}

	public DefaultPart getDefaultPart() {
		return defaultPart;
	}

	public void setDefaultPart(DefaultPart defaultPart) {
		this.defaultPart = defaultPart;
	}

	public void print() {
	}

	public Object objectClone() {
		return null;
	}

	public String toXML() {
		return null;
	}

}
