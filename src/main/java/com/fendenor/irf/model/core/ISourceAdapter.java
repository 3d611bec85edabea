/*
 * Supplies the base directory under which offline artefact folders are read.
 */
package com.fendenor.irf.model.core;

public interface ISourceAdapter {
	String getFileDir();
}
