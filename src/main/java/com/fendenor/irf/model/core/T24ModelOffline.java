/*
 * Reads screen and query metadata through ArtefactConvertor from files below a directory supplied
 * by the ISourceAdapter bean. Each lookup first calls getFileDirFromRoute to fetch the adapter and
 * directory once. It then builds the path with resolveInFolder, so the requested name stays inside
 * the screens or queries folder. Metadata lookups turn failures into a warning and an empty model,
 * the artefact methods let exceptions reach the caller, and getArtefactList turns them into null.
 * Artefact listing scans files recursively, keeps those whose names match the artefact pattern,
 * and pairs each matched id with a description read from the file.
 */
package com.fendenor.irf.model.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ArtefactConvertor;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.model.json.IWrapper;
import com.fendenor.irf.model.json.QueryStructure;
import com.fendenor.irf.model.json.QueryWrapper;
import com.fendenor.irf.model.json.VersionStructure;
import com.fendenor.irf.model.json.VersionWrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class T24ModelOffline extends T24Model {

	/**
	 * Cached for the life of the class once read from the source, so every instance uses the first
	 * directory found.
	 */
	private static String DIRECTORY = null;
	private static final String VERSION_FOLDER_STRUCTURE = File.separator
			+ "t24-artefacts" + File.separator + "screens" + File.separator;

	private static final String ENQUIRY_FOLDER_STRUCTURE = File.separator
			+ "t24-artefacts" + File.separator + "queries" + File.separator;

	private static final String VERSION = ".version";

	private static final String ENQUIRY = ".enquiry";

	/**
	 * Matched against file names: two upper-case letters, API, a dotted name and three numbers,
	 * optionally preceded by an application name and a comma.
	 */
	private static final Pattern IRFX_ARTEFACT_PATTERN = Pattern
			.compile("([A-Z]{2}.API.[A-Z.0-9]+.([0-9]+.){2}[0-9]+)|([A-Z.-]+,[A-Z]{2}.API.[A-Z.0-9]+.([0-9]+.){2}[0-9]+)");

	/**
	 * Finds the "full-description {" heading whose braces enclose the per-language texts of an
	 * enquiry.
	 */
	private static final Pattern ENQUIRY_DESCRIPTION = Pattern
			.compile("(full-description)[\\s]+\\{");

	private static final Pattern VERSION_DESCRIPTION = Pattern
			.compile("description:[^\\n\\r]+");

	/**
	 * Matches an "en = ..." entry up to its last quote on the same line.
	 */
	private static final Pattern EN_DESCRIPTION = Pattern
			.compile("(en)\\s*=[^\\n\\r]+\"");
	private ArtefactConvertor artefactConvertor = new ArtefactConvertor();

	private static String resolveInFolder(String folder, String name)
			throws IOException {
		// Canonical forms resolve ".." and links, so a name such as "../x" lands outside base and
		// is refused with IOException; the returned path is the plain concatenation, not the
		// canonical one.
		File base = new File(folder).getCanonicalFile();
		File file = new File(folder + name).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IOException("Artefact is not inside " + folder + ": "
					+ name);
		}
		return folder + name;
	}

	private void getFileDirFromRoute() throws Exception {
		// The "sourceAdapter" bean is fetched only when no source was set, and the directory is
		// read only once, so later changes to the adapter do not move DIRECTORY.
		if (getSource() == null) {
			setSource((ISourceAdapter) BeanAccessor.getInstance().getBean(
					"sourceAdapter"));
		}
		if (DIRECTORY == null) {
			DIRECTORY = getSource().getFileDir();
		}
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getScreenMetaData(java.lang.String)
	 */
	@Override
	public VersionModel getScreenMetaData(String screenId) {
		try {
			// GENERIC ids bypass the source directory: "GENERIC,CUSTOMER" reads CUSTOMER.json from
			// src/test/resources/MetadataResources under the working directory, and wraps it as
			// the "body" of a JSON object for ModelFactory.
			if (screenId.startsWith("GENERIC,")) {
				String directory = "." + File.separator + "src"
						+ File.separator + "test" + File.separator
						+ "resources" + File.separator + "MetadataResources";
				String name = screenId.split(",")[1];

				File filename = new File(resolveInFolder(directory
						+ File.separator, name + ".json"));

				String jsonString = FileUtils.readFileToString(filename);
				JSONObject jsonFields = new JSONObject(jsonString);
				return ModelFactory.createVersionModel(
						new JSONObject().put("body", jsonFields), true, null);

			}
			// Must run before DIRECTORY is read, otherwise the path would start with "null".
			getFileDirFromRoute();
			String file = resolveInFolder(DIRECTORY + VERSION_FOLDER_STRUCTURE,
					screenId + VERSION);
			return (VersionModel) artefactConvertor.loadModel(file, false,
					false);
		} catch (Exception e) {
			// Any failure, including a refused path or a missing file, is logged as a warning and
			// yields an empty model instead of an exception.
			getLogger().warn(
					screenId + VERSION + " is not present in " + DIRECTORY
							+ VERSION_FOLDER_STRUCTURE);
			return new VersionModel();
		}
	}

	/* (non-Javadoc)
	 * @see com.fendenor.irf.model.core.IT24Model#getQueryMetaData(java.lang.String)
	 */
	@Override
	public EnquiryModel getQueryMetaData(String queryId) {
		try {
			getFileDirFromRoute();
			String file = resolveInFolder(DIRECTORY + ENQUIRY_FOLDER_STRUCTURE,
					queryId + ENQUIRY);
			return (EnquiryModel) artefactConvertor.loadModel(file, false,
					false);
		} catch (Exception e) {
			getLogger().warn(
					queryId + ENQUIRY + " is not present in " + DIRECTORY
							+ ENQUIRY_FOLDER_STRUCTURE);
			return new EnquiryModel();
		}
	}

	@Override
	public JsonNode getArtefactList(String extension,
			Map<String, Object> inComingHeaders) {
		try {
			getFileDirFromRoute();
			IWrapper value = null;
			File dir = null;
			// Only "version" and "enquiry" are accepted; any other value logs error 5007 and
			// returns null, and a null extension throws inside the try and also ends in null.
			switch (extension) {
			case "version":
				dir = new File(DIRECTORY + VERSION_FOLDER_STRUCTURE);
				value = new VersionWrapper();
				break;
			case "enquiry":
				dir = new File(DIRECTORY + ENQUIRY_FOLDER_STRUCTURE);
				value = new QueryWrapper();
				break;
			default:
				getLogger().error(5007,
						"Wrong file extension/s. Please check if valid T24 artefact");
				return null;

			}

			String[] extnsList = { extension };
			// Searches the folder and its subfolders for files with exactly this extension.
			List<File> fileList = (List<File>) FileUtils.listFiles(dir,
					extnsList, true);

			for (File file : fileList) {
				String name = file.getName();
				Matcher matcher = IRFX_ARTEFACT_PATTERN.matcher(name);
				// Files whose names do not match the pattern are skipped; the matched part, not
				// the whole file name, becomes the artefact id.
				if (matcher.find()) {
					String description = getDescription(file);
					// getDescription returns "" on failure, so files without a readable English
					// description are left out of the list.
					if (description != null) {
						if (!description.isEmpty()
								&& extension.equals("enquiry")) {
							QueryStructure query = new QueryStructure(
									matcher.group(), description);
							((List) value.getList())
									.add(query);
						} else if (!description.isEmpty()
								&& extension.equals("version")) {
							VersionStructure version = new VersionStructure(
									matcher.group(), description);
							((List) value.getList()).add(version);
						}
					}
				}
			}

			if (value != null) {
				return value.toJson();
			} else {
				getLogger().debug("No files following naming convention were found.");
				return null;
			}
		} catch (Exception e) {
			// Covers a missing folder as well as other failures; each of them returns null after
			// the warning.
			getLogger().warn(
					DIRECTORY
							+ " is invalid. "
							+ "Please check if the necessary files/folders are present and check source configuration",
					e);
			return null;
		}
	}

	@Override
	public JsonNode getSelectionArtefacts(String enquiryPath) throws Exception {
		// Unlike getQueryMetaData, failures here propagate to the caller.
		getFileDirFromRoute();
		String file = resolveInFolder(DIRECTORY + ENQUIRY_FOLDER_STRUCTURE,
				enquiryPath + ENQUIRY);
		// The result is cast to JsonNode; selection lookups pass true, false to loadModel, while
		// field lookups pass false, true.
		return (JsonNode) new ArtefactConvertor().loadModel(file, true, false);
	}

	@Override
	public JsonNode getSelectionArtefacts(String enquiryPath,
			Map<String, Object> inComingHeaders) throws Exception {
		return getSelectionArtefacts(enquiryPath);
	}

	private String getDescription(File file) {

		// Chooses the parser by whether the name contains ".enquiry" or ".version".
		String fileName = file.getName();

		try {
			String fileStr = FileUtils.readFileToString(file);

			if (fileName.contains(ENQUIRY)) {
				Matcher matcher = ENQUIRY_DESCRIPTION.matcher(fileStr);
				if (matcher.find()) {
					String strBlock = "";
					String strLine = matcher.group();

					// Only the text between the braces after the heading is searched for the
					// English entry; for en = "Account enquiry" the part after the first "=" is
					// trimmed and its quotes removed, giving Account enquiry.
					strBlock = CommonHelper.getBlockData('{',
							'}', fileStr, strLine, matcher);

					matcher = EN_DESCRIPTION.matcher(strBlock);
					if (matcher.find())
						return matcher.group().split("=")[1].trim().replaceAll(
								"\"", "");

				}
			} else if (fileName.contains(VERSION)) {
				Matcher matcher = VERSION_DESCRIPTION.matcher(fileStr);
				if (matcher.find()) {
					// The text after the first colon is kept. For example,
					// `description: en = "Customer list"` gives `Customer list` once quotes are
					// stripped.
					String desc = matcher.group().split(":", 2)[1];
					matcher = EN_DESCRIPTION.matcher(desc);
					if (matcher.find())
						return matcher.group().split("=")[1].trim().replaceAll(
								"\"", "");

				}
			}
			// Reached when no description pattern matches; the empty string tells getArtefactList
			// to skip the file.
			getLogger().warn(
					"File is not a T24-artefact file: " + file.getAbsolutePath());
			return "";
		} catch (IOException e) {
			// A read failure is logged with code 3004 and also gives "".
			getLogger().error(3004, "File not found: " + file.getAbsolutePath(),
					e);
			return "";
		}

	}

	@Override
	public Logger getLogger() {
		// Looks up a logger on each call; T24Model's constructor also calls it to set its own
		// logger field.
		return LoggerFactory.getLogger(this.getClass());
	}

	@Override
	public VersionModel getScreenMetaData(String id, RequestContext reqContext) {
		// The request context is ignored offline.
		return getScreenMetaData(id);
	}

	@Override
	public EnquiryModel getQueryMetaData(String enquiryId,
			RequestContext reqContext) {
		return getQueryMetaData(enquiryId);
	}

	@Override
	public JsonNode getFieldArtefacts(String version) throws Exception {
		// Uses the same path rule as getScreenMetaData, but errors are thrown rather than turned
		// into an empty model.
		getFileDirFromRoute();
		String file = resolveInFolder(DIRECTORY + VERSION_FOLDER_STRUCTURE,
				version + VERSION);
		return (JsonNode) new ArtefactConvertor().loadModel(file, false, true);
	}

	@Override
	public JsonNode getFieldArtefacts(String version,
			Map<String, Object> inComingHeaders) throws Exception {
		return getFieldArtefacts(version);
	}

	@Override
	public JsonNode getGenericSelectionArtefacts(String enquiryPath)
			throws Exception {
		// Reads the same file in the same way as getSelectionArtefacts.
		getFileDirFromRoute();
		String file = resolveInFolder(DIRECTORY + ENQUIRY_FOLDER_STRUCTURE,
				enquiryPath + ENQUIRY);
		return (JsonNode) new ArtefactConvertor().loadModel(file, true, false);
	}

	@Override
	public JsonNode getGenericFieldArtefacts(String version,
			Map<String, Object> inComingHeaders) throws Exception {
		return getGenericFieldArtefacts(version);
	}

	@Override
	public JsonNode getGenericSelectionArtefacts(String enquiryPath,
			Map<String, Object> inComingHeaders) throws Exception {
		return getGenericSelectionArtefacts(enquiryPath);
	}

	@Override
	public JsonNode getGenericFieldArtefacts(String version) throws Exception {
		// Reads the same file in the same way as getFieldArtefacts.
		getFileDirFromRoute();
		String file = resolveInFolder(DIRECTORY + VERSION_FOLDER_STRUCTURE,
				version + VERSION);
		return (JsonNode) new ArtefactConvertor().loadModel(file, false, true);
	}

}
