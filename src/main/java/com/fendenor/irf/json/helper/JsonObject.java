package com.fendenor.irf.json.helper;

import com.fendenor.irf.model.core.ISourceAdapter;

/**
 * The folder that JSON files are stored in and read from; as the source adapter it is also the
 * root of the offline T24 artefacts.
 */
public class JsonObject implements ISourceAdapter {

	private String fileDir;

	@Override
	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}
}
