/*
 * Stand-in for the T24 core-banking host (bean t24ConnectionFactory, T24StandInConnectionFactory).
 * It answers the program's OFS requests from plain record files, <folder>/<APPLICATION>/<ID>.txt
 * with one FIELD:mv:sv=value line per value:
 * - APP,VERSION/S,USER/PASSWORD/COMPANY,ID reads a record: ID//1,FIELD:mv:sv=value,...
 * - APP,VERSION/I/PROCESS|VALIDATE...,USER/PASSWORD/COMPANY,ID,FIELD:mv:sv=value,... writes the
 *   fields into the record (a new record without an id gets the next free number) and answers as
 *   See does; VALIDATE writes nothing. There is no authorisation: records are live at once.
 *   The activity NEW-APPLICATION of a new OA.APPLICATION runs T24StandInOrigination. A new
 *   AA.ARRANGEMENT.ACTIVITY of a ...-NEW-ARRANGEMENT activity without ARRANGEMENT gets a new
 *   arrangement, AA<n> with an n that no activity names. An EV.EVIDENCE or NA.QUESTIONNAIRE keeps
 *   its <CLASS>_<FIELD> values in the class instance record <ID>-<CLASS> of EV.APP.<CLASS> (NA.APP.),
 *   linked by INSTANCE.KEY ("EV.APP.<CLASS> <CLASS> <ID>-<CLASS>") and CLASS.INSTANCE (<CLASS>).
 * - ENQUIRY.SELECT,,USER/PASSWORD/COMPANY,ENQ,FIELD:OP=VALUE,... selects the records of the file
 *   (FILE.NAME) of the ENQUIRY record ENQ, or of APP for %APP, whose field (or @ID) meets every
 *   selection (EQ, NE, BW, EW, LK with ... as wildcard, GT, GE, LT, LE) and answers
 *   ,FIELD::Label/...,"value"<tab>"value",... one part per record, with the columns of ENQ
 *   (FIELD.NAME showing the field named by OPERATION, headed FIELD.LBL), or @ID for %APP.
 * Failures are ID//-1/NO,message: SECURITY VIOLATION for a user of users.properties with another
 * password, RECORD MISSING for an unknown record. A request without a user runs as the OFS
 * source's own user. Values travel with T24's reserved characters: ',' as '?', '/' as '^', '"'
 * as '|', and a value in single quotes loses them.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class T24StandInConnection extends AbstractT24Connection {

	private final File folder;

	T24StandInConnection(File folder) {
		this.folder = folder;
	}

	@Override
	public String sendOFSRequest(String request) {
		String[] parts = request.split(",", -1);
		if (parts.length < 4) {
			return "//-1/NO,INVALID REQUEST";
		}
		String id = unescape(parts[3]);
		if (!signOn(parts[2].split("/", -1))) {
			return parts[3] + "//-1/NO,SECURITY VIOLATION";
		}
		if (parts[0].equals("ENQUIRY.SELECT")) {
			return enquiry(id, Arrays.copyOfRange(parts, 4, parts.length));
		}
		String[] options = parts[1].split("/", -1);
		String function = options.length > 1 ? options[1] : "";
		if (function.equals("S")) {
			Map<String, String> record = read(parts[0], id);
			return record == null ? parts[3] + "//-1/NO,RECORD MISSING" : reply(id, record);
		}
		if (!function.equals("I")) {
			return parts[3] + "//-1/NO,FUNCTION NOT SUPPORTED";
		}
		synchronized (T24StandInConnection.class) {
			if (id.isEmpty()) {
				id = nextId(parts[0]);
			}
			Map<String, String> record = read(parts[0], id);
			boolean isNew = record == null;
			if (isNew) {
				record = new LinkedHashMap<>();
			}
			for (int i = 4; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				if (eq > 0) {
					record.put(OFSScreenResponseParser.fieldKey(parts[i].substring(0, eq)), unescape(parts[i].substring(eq + 1)));
				}
			}
			boolean validate = options.length > 2 && options[2].equals("VALIDATE");
			if (isNew && parts[0].equals("OA.APPLICATION") && "NEW-APPLICATION".equals(record.get("ACTIVITY:1:1"))
					&& !T24StandInOrigination.newApplication(this, id, record, validate)) {
				return parts[3] + "//-1/NO,PURPOSE:1:1=MISSING OA.APPLICATION.DEFINITION RECORD";
			}
			if (isNew && parts[0].equals("AA.ARRANGEMENT.ACTIVITY") && record.getOrDefault("ACTIVITY:1:1", "").endsWith("-NEW-ARRANGEMENT")
					&& !record.containsKey("ARRANGEMENT:1:1")) {
				record.put("ARRANGEMENT:1:1", newArrangement());
			}
			if (parts[0].equals("EV.EVIDENCE") || parts[0].equals("NA.QUESTIONNAIRE")) {
				classInstances(parts[0], id, record, validate);
			}
			if (!validate) {
				write(parts[0], id, record);
			}
			return reply(id, record);
		}
	}

	private boolean signOn(String[] user) {
		if (user[0].isEmpty()) {
			return true;
		}
		Properties users = new Properties();
		try (Reader in = Files.newBufferedReader(new File(folder, "users.properties").toPath(), StandardCharsets.UTF_8)) {
			users.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return user.length > 1 && user[1].equals(users.getProperty(user[0]));
	}

	private String enquiry(String name, String[] selections) {
		String file;
		List<String[]> columns = new ArrayList<>();
		if (name.startsWith("%")) {
			file = name.substring(1);
			columns.add(new String[] { "@ID", "@ID", "@ID" });
		} else {
			Map<String, String> enquiry = read("ENQUIRY", name);
			if (enquiry == null) {
				return escape(name) + "//-1/NO,RECORD MISSING";
			}
			file = enquiry.get("FILE.NAME:1:1");
			for (int i = 1; enquiry.containsKey("FIELD.NAME:" + i + ":1"); i++) {
				String field = enquiry.get("FIELD.NAME:" + i + ":1");
				columns.add(new String[] { field, enquiry.getOrDefault("FIELD.LBL:" + i + ":1", field),
						enquiry.getOrDefault("OPERATION:" + i + ":1", field) });
			}
		}
		StringBuilder reply = new StringBuilder(",");
		for (String[] column : columns) {
			reply.append(column == columns.get(0) ? "" : "/").append(column[0]).append("::").append(escape(column[1]));
		}
		File[] files = new File(folder, file).listFiles((dir, n) -> n.endsWith(".txt"));
		if (files == null) {
			return reply.toString();
		}
		Arrays.sort(files);
		for (File recordFile : files) {
			String id = recordFile.getName().substring(0, recordFile.getName().length() - ".txt".length());
			Map<String, String> record = read(file, id);
			if (!matches(id, record, selections)) {
				continue;
			}
			reply.append(',');
			for (String[] column : columns) {
				String value = column[2].equals("@ID") ? id : record.getOrDefault(OFSScreenResponseParser.fieldKey(column[2]), "");
				reply.append(column == columns.get(0) ? "" : "\t").append('"').append(escape(value)).append('"');
			}
		}
		return reply.toString();
	}

	private static boolean matches(String id, Map<String, String> record, String[] selections) {
		for (String selection : selections) {
			int colon = selection.indexOf(':');
			int eq = selection.indexOf('=', colon + 1);
			if (colon < 0 || eq < 0) {
				continue;
			}
			String field = selection.substring(0, colon);
			String operand = selection.substring(colon + 1, eq);
			String wanted = unescape(selection.substring(eq + 1));
			boolean found = false;
			for (Map.Entry<String, String> value : record.entrySet()) {
				if (value.getKey().startsWith(field + ":") && meets(value.getValue(), operand, wanted)) {
					found = true;
				}
			}
			if (!found && !(field.equals("@ID") && meets(id, operand, wanted))) {
				return false;
			}
		}
		return true;
	}

	private static boolean meets(String value, String operand, String wanted) {
		switch (operand) {
		case "EQ": return value.equals(wanted);
		case "NE": return !value.equals(wanted);
		case "BW": return value.startsWith(wanted);
		case "EW": return value.endsWith(wanted);
		case "LK": return value.matches(Pattern.quote(wanted).replace("...", "\\E.*\\Q"));
		case "GT": return compare(value, wanted) > 0;
		case "GE": return compare(value, wanted) >= 0;
		case "LT": return compare(value, wanted) < 0;
		case "LE": return compare(value, wanted) <= 0;
		default: return false;
		}
	}

	private static int compare(String value, String wanted) {
		try {
			return new BigDecimal(value).compareTo(new BigDecimal(wanted));
		} catch (NumberFormatException e) {
			return value.compareTo(wanted);
		}
	}

	Map<String, String> read(String application, String id) {
		File file = new File(folder, application + "/" + id + ".txt");
		if (!file.isFile()) {
			return null;
		}
		Map<String, String> record = new LinkedHashMap<>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) {
					record.put(OFSScreenResponseParser.fieldKey(line.substring(0, eq)), line.substring(eq + 1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return record;
	}

	void write(String application, String id, Map<String, String> record) {
		StringBuilder text = new StringBuilder();
		record.forEach((field, value) -> text.append(field).append('=').append(value).append('\n'));
		try {
			File file = new File(folder, application + "/" + id + ".txt");
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String nextId(String application) {
		String[] existing = new File(folder, application).list();
		int next = existing == null ? 1 : existing.length + 1;
		while (new File(folder, application + "/" + next + ".txt").exists()) {
			next++;
		}
		return String.valueOf(next);
	}

	private String newArrangement() {
		String[] activities = new File(folder, "AA.ARRANGEMENT.ACTIVITY").list();
		int next = activities == null ? 1 : activities.length + 1;
		while (enquiry("%AA.ARRANGEMENT.ACTIVITY", new String[] { "ARRANGEMENT:EQ=AA" + next }).contains(",\"")) {
			next++;
		}
		return "AA" + next;
	}

	private void classInstances(String application, String id, Map<String, String> record, boolean validate) {
		String instances = application.substring(0, application.indexOf('.')) + ".APP.";
		Map<String, Map<String, String>> classes = new LinkedHashMap<>();
		for (Iterator<Map.Entry<String, String>> fields = record.entrySet().iterator(); fields.hasNext();) {
			Map.Entry<String, String> field = fields.next();
			int underscore = field.getKey().indexOf('_');
			if (underscore > 0) {
				classes.computeIfAbsent(field.getKey().substring(0, underscore), classId -> {
					Map<String, String> instance = read(instances + classId, id + "-" + classId);
					return instance == null ? new LinkedHashMap<>() : instance;
				}).put(field.getKey().substring(underscore + 1), field.getValue());
				fields.remove();
			}
		}
		classes.forEach((classId, instance) -> {
			int n = 1;
			while (record.containsKey("CLASS.INSTANCE:" + n + ":1") && !classId.equals(record.get("CLASS.INSTANCE:" + n + ":1"))) {
				n++;
			}
			record.put("INSTANCE.KEY:" + n + ":1", instances + classId + " " + classId + " " + id + "-" + classId);
			record.put("CLASS.INSTANCE:" + n + ":1", classId);
			if (!validate) {
				write(instances + classId, id + "-" + classId, instance);
			}
		});
	}

	private static String reply(String id, Map<String, String> record) {
		StringBuilder reply = new StringBuilder(escape(id)).append("//1");
		record.forEach((field, value) -> reply.append(',').append(field).append('=').append(escape(value)));
		return reply.toString();
	}

	private static String escape(String value) {
		return value.replace(",", "?").replace("/", "^").replace("\"", "|");
	}

	private static String unescape(String value) {
		String text = value.length() > 1 && value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : value;
		return text.replace("?", ",").replace("^", "/").replace("|", "\"");
	}
}
