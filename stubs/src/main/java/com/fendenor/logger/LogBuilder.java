/*
 * Stand-in for the maker's logging library (com.fendenor.logger): one log entry being built, then
 * written to Log4j 2 by log().
 */
package com.fendenor.logger;

import com.fendenor.logger.data.LogCode;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.ParameterizedMessage;

public class LogBuilder {

	private final org.apache.logging.log4j.Logger logger;
	private final Level level;
	private final StringBuilder tags = new StringBuilder();
	private String text = "";
	private Throwable thrown;

	public LogBuilder(org.apache.logging.log4j.Logger logger, Level level, LogCode code, String text, Throwable thrown) {
		this.logger = logger;
		this.level = level;
		if (code != null) {
			this.text = code.toString();
		}
		if (text != null) {
			this.text = text;
		}
		this.thrown = thrown;
	}

	/** The text, with {} placeholders filled from the arguments; a last Throwable is logged with it. */
	public LogBuilder msg(String format, Object... arguments) {
		ParameterizedMessage message = new ParameterizedMessage(format, arguments);
		text = message.getFormattedMessage();
		if (message.getThrowable() != null) {
			thrown = message.getThrowable();
		}
		return this;
	}

	public LogBuilder tag(String key, String value) {
		tags.append(" [").append(key).append('=').append(value).append(']');
		return this;
	}

	public void log() {
		logger.log(level, text + tags, thrown);
	}
}
