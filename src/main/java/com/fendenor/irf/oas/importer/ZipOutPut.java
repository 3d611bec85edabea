/*
 * Packs every regular file under a folder, at any depth, into one zip whose entry names are paths
 * relative to that folder. zipIt collects absolute paths with generateFileList, then streams each
 * file into the archive in 1 KB chunks; an I/O failure is logged and not thrown, so the caller
 * gets no signal.
 */
package com.fendenor.irf.oas.importer;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.error.ErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipOutPut {


	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	public ZipOutPut(){

	}

	public void zipIt(String zipFile, String sourceFolder){

		byte[] buffer = new byte[1024];

		File f = new File( sourceFolder );

		String abs = f.getAbsolutePath();

		// The list holds absolute paths, and the entry name below depends on each one starting
		// with abs followed by a separator.
		List<String> fileList = generateFileList(  new File( sourceFolder ) );

		try(FileOutputStream fos = new FileOutputStream(zipFile);
				ZipOutputStream zos = new ZipOutputStream(fos)){

			logger.info("Output to Zip : " + zipFile);

			for(String file : fileList){

				// entry name is the path relative to the source folder
				String tmp = file.substring(abs.length() + 1, file.length());

				logger.info("File Added : " + tmp);

				ZipEntry ze= new ZipEntry(tmp);
				zos.putNextEntry(ze);

				try(FileInputStream in = new FileInputStream(file)){

					int len;
					// read returns -1 at end of file, which ends the copy.
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}

			zos.closeEntry();
			zos.close();

			logger.info("Done");
		}catch(IOException ex){
			logger.error(ErrorCodes.INVALID_ZIP_FORMAT, ex.getMessage());
		}
	}
	
	/**
	 * Walks depth-first; a directory adds no entry of its own, so empty folders do not appear in
	 * the zip.
	 */
	private List<String> generateFileList(File node){

		List<String> fileList = new ArrayList<String>();

		// add file only
		if(node.isFile()){
			fileList.add(generateZipEntry(node.getAbsoluteFile().toString()));
		}


		if(node.isDirectory()){
			String[] subNote = node.list();
			for(String filename : subNote){
				fileList.addAll(generateFileList(new File(node, filename)));
			}
		}

		return fileList;
	}

	/**
	 * Returns the path unchanged.
	 */
	private String generateZipEntry(String file){
		return file;
	}
}
