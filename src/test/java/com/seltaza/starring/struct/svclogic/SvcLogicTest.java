/*
 * Builds a flow whose only item is a Switch named S1 with no cases and a Default holding two
 * Computation parts, writes it with SvcLogic.toXML and parses the text back. The test expects
 * exactly one Default element under Switch, with both Computation elements inside it, rather than
 * one Default per part.
 */
package com.seltaza.starring.struct.svclogic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.seltaza.starring.struct.flow.CasePart;
import com.seltaza.starring.struct.flow.ComputationPart;
import com.seltaza.starring.struct.flow.DefaultPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.SwitchPart;

public class SvcLogicTest {

	/**
	 * Makes a Computation part with type COMPUTATION and the constant expression "1".
	 */
	private static Part computation(String name) {
		ComputationPart part = new ComputationPart();
		part.setType(FlowParam.COMPUTATION);
		part.setName(name);
		part.setExpression("1");
		return part;
	}

	@Test
	public void switchDefaultWithTwoPartsIsWrittenAsOneDefault() throws Exception {
		ArrayList<Part> defaults = new ArrayList<Part>();
		defaults.add(computation("D1"));
		defaults.add(computation("D2"));
		DefaultPart defaultPart = new DefaultPart();
		defaultPart.setItemList(defaults);
		SwitchPart switchPart = new SwitchPart();
		switchPart.setType(FlowParam.SWITCH);
		switchPart.setName("S1");
		switchPart.setReturnType(SwitchPart.STRING);
		switchPart.setCondition("x");
		// With an empty case map, the Default is all the Switch has to write.
		switchPart.setCaseList(new HashMap<Object, CasePart>());
		switchPart.setDefaultPart(defaultPart);
		ArrayList<Part> items = new ArrayList<Part>();
		items.add(switchPart);
		FlowParam flow = new FlowParam();
		flow.setItemList(items);
		SvcLogic logic = new SvcLogic();
		logic.setName("L1");
		logic.setFlowParam(flow);

		Element sw = DocumentHelper.parseText(logic.toXML()).getRootElement().element("Flow").element("Switch");
		assertEquals(1, sw.elements("Default").size());
		assertEquals(2, sw.element("Default").elements("Computation").size());
	}
}
