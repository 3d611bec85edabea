/*
 * Logging contract from trace up to error: each level takes a plain message or a message with a
 * throwable, trace, debug, warn and error also accept format arguments, and warn and error can
 * carry an int error code.
 */
package com.fendenor.irf.logging;

/**
 * 
 * LoggerInterface provides IRIS application logging interface with the methods to log messages with different Logging levels.
 * 
 */
public interface IRISLoggerInterface {
	void trace(String msg);

	void trace(String msg, Throwable t);

	void debug(String msg);

	void debug(String msg, Throwable t);

	void info(String msg);

	void info(String msg, Throwable t);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void error(String msg);

	void error(String msg, Throwable t);

	void trace(String format, Object... arguments);

	void debug(String format, Object... arguments);

	void warn(String format, Object... arguments);

	void error(String format, Object... arguments);

	/**
	 * The code comes after the message here, while Logger's error(int, String) takes it first and
	 * swaps the order when delegating.
	 */
	void error(String msg, int errorcode);

	void warn(String msg, int errorcode);

	void error(String msg, int errorcode, Throwable t);

	void warn(String msg, int errorcode, Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
