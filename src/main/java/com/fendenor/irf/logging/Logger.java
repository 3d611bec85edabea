package com.fendenor.irf.logging;

/**
 * 
 * 
 * Logging for IRIS Application.
 * 
 */
public class Logger {

	/**
	 * Every call delegates to impl; only a subset of the interface is exposed, with no format
	 * overloads.
	 */
	private final IRISLoggerInterface impl;

	/**
	 * Protected, so instances come from LoggerFactory in this package or from a subclass.
	 */
	protected Logger(IRISLoggerInterface impl) {
		this.impl = impl;
	}

	/**
	 * Log a message with the info log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 */
	public void info(String msg) {
		impl.info(msg);
	}

	/**
	 * Checks whether the logger is currently enabled for the info log level.
	 * 
	 * @return boolean This will return true if this logger is enabled for the
	 *         info level. It returns false otherwise.
	 */
	public boolean isInfoEnabled() {
		return impl.isInfoEnabled();
	}

	/**
	 * Log a message with the debug log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 */
	public void debug(String msg) {
		impl.debug(msg);
	}

	/**
	 * Checks whether the logger is currently enabled for the debug log level.
	 * 
	 * @return boolean This will return true if this logger is enabled for the
	 *         debug level. It returns false otherwise.
	 */
	public boolean isDebugEnabled() {
		return impl.isDebugEnabled();
	}

	/**
	 * Log a message with the error log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 */
	public void error(String msg) {
		impl.error(msg);
	}

	/**
	 * Log a message with the error log level and an error code.
	 * 
	 * @param errCode
	 *            a error code corresponding to the possible reason for the
	 *            error
	 * @param msg
	 *            the message string to be logged
	 */
	public void error(int errCode, String msg) {
		// The public signature puts the code first while the interface takes the message first, so
		// the arguments are swapped here.
		impl.error(msg, errCode);
	}

	/**
	 * Log a message with the warn log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 */
	public void warn(String msg) {
		impl.warn(msg);
	}

	/**
	 * Log a message and a exception with the error log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 * @param t
	 *            the exception is to be logged
	 */
	public void error(String msg, Throwable t) {
		// With IrisFendenorLogImpl, t must not be null, and an error without a code is logged under
		// code 3001.
		impl.error(msg, t);
	}

	/**
	 * Log a message and a exception with the error log level. When a message
	 * is to be logged, a error code is specified.
	 * 
	 * @param errCode
	 *            a error code corresponding to the possible reason for the
	 *            error
	 * @param msg
	 *            the message string to be logged
	 * @param t
	 *            the exception is to be logged
	 */
	public void error(int errCode, String msg, Throwable t) {
		// Same reordering of code and message as in error(int, String).
		impl.error(msg, errCode, t);
	}

	/**
	 * Log a message and a exception with the warn log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 * @param t
	 *            the exception is to be logged
	 */
	public void warn(String msg, Throwable t) {
		impl.warn(msg, t);
	}

	/**
	 * Log a message and a exception with the warn log level. When a massage is
	 * to be logged, a error code is specified.
	 * 
	 * @param errCode
	 *            a error code corresponding to the possible reason for the
	 *            error
	 * @param msg
	 *            a message to be logged
	 * @param t
	 *            the exception is to be logged
	 */
	public void warn(int errCode, String msg, Throwable t) {
		// Same reordering of code and message as in error(int, String).
		impl.warn(msg, errCode, t);
	}

	/**
	 * Log a message and a exception with the debug log level.
	 * 
	 * @param msg
	 *            the message string to be logged
	 * @param t
	 *            the exception is to be logged
	 */
	public void debug(String msg, Throwable t) {
		impl.debug(msg, t);
	}
}
