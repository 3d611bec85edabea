/*
 * Lets Camel turn a Jackson ObjectNode body into an InputStream. The @Converter annotations
 * register the class and method as a type converter, and the stream carries the node's JSON text
 * as UTF-8 bytes.
 */
package com.fendenor.irf.events.processor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.camel.Converter;
import org.apache.camel.Exchange;
import org.apache.camel.TypeConverters;
import org.apache.commons.io.Charsets;

@Converter
public class TypeConverterImpl implements TypeConverters {

	private final Logger logger = LoggerFactory.getLogger(TypeConverterImpl.class);

	@Converter
	public InputStream convertTo(ObjectNode objectNode, Exchange exchange) throws Exception {
		logger.debug("-----------------typeconverter --------------" + objectNode);
		// The node's JSON text is encoded as UTF-8.
		return new BufferedInputStream(new ByteArrayInputStream(objectNode.toString().getBytes(Charsets.UTF_8)));
	}

}
