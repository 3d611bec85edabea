/*
 * Stand-in for the T24 provider's arrangement view processor (bean aaViewArrangementProcessor of the
 * generated Activity view routes), whose class is not part of this code. In those routes it follows
 * the enquiry step (t24EnquiryProcessor on AA.API.DETAILS.PROPERTY.CONDITIONS.1.0.0, selected by the
 * route's selections), which has already asked T24; it answers with that reply as it is.
 */
package com.fendenor.irf.comms.standin;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class AAViewArrangementProcessor implements Processor {

	@Override
	public void process(Exchange exchange) {
	}
}
