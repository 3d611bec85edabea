package com.fendenor.irf.artefact.convertor.common;

/**
 * Where a section separator starts in a text and how many characters it takes.
 */
public class SeperatorMatchInfo {

	private final int index;
	private final int length;

	public SeperatorMatchInfo(int index, int length) {
		this.index = index;
		this.length = length;
	}

	public int getIndex() {
		return index;
	}

	public int getLength() {
		return length;
	}
}
