package com.fendenor.irf.artefact.convertor.contracts;

/**
 * What a parser is given to read: the current line and the text of the block it works on.
 */
public class ProcessorContext {

	private String line;
	private String content;

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
