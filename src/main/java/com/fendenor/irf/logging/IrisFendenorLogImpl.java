/*
 * Sends IRIS log calls to the logger facade: error and warn go through alert builders, trace,
 * debug, info and the level checks through diagnostic builders. The first no-argument construction
 * finds log4j2.properties on the classpath, derives a product name from the enclosing .war
 * directory, initialises the facade's LoggerFactory with that file and marks setup done so later
 * instances skip it. Each log call then builds a fresh builder scoped to PRODUCT_NAME and
 * MODULE_NAME; coded error and warn calls wrap the message in a LogCode and tag the possible
 * reasons for that code.
 */
package com.fendenor.irf.logging;

import com.fendenor.irf.util.error.ErrorCodes;
import com.fendenor.irf.util.error.ErrorDetailsProvider;
import com.fendenor.logger.alert.Alert;
import com.fendenor.logger.data.LogCode;
import com.fendenor.logger.diagnostics.Diagnostic;

import java.io.File;
import java.net.URL;

/**
 * 
 * Class IrisFendenorLogImpl implements the LoggerInterface by which default log messages will be written to server logs.
 * 
 */
public class IrisFendenorLogImpl implements IRISLoggerInterface {

	/**
	 * Category given to every LogCode built in this class.
	 */
	public static final String RUNTIME = "RUNTIME";

	/**
	 * Starts as a prefix; the first no-argument constructor appends the war name once, e.g.
	 * "IRIS_" plus "irf-web" gives "IRIS_irf-web", and every builder reads the value at call time.
	 */
	public static String PRODUCT_NAME = "IRIS_";

	public static final String MODULE_NAME = "UTIL";

	public static final String PROPERTIES_NAME = "log4j2.properties";

	public static final String DEFAULT_PRODUCT = "TEST";

	/**
	 * Within the constructor it is read and written only under the class-level lock, so the prefix
	 * is appended at most once per loaded class.
	 */
	public static boolean isProductAssigned = false;

	/**
	 * Delegates to ErrorDetailsProvider; the result becomes the possible-reason tag on coded
	 * alerts.
	 */
	public static String getPossibleReasons(int errCode) {
		return ErrorDetailsProvider.getPossibleReasons(errCode);
	}

	public IrisFendenorLogImpl() {
		// Locking on the class makes concurrent first constructions run the setup one at a time,
		// so only one of them appends to PRODUCT_NAME.
		synchronized (IrisFendenorLogImpl.class) {
		if (!isProductAssigned) {
			ClassLoader classLoader = this.getClass().getClassLoader();
			// Null when the properties file is not visible to this class loader.
			URL resource = classLoader.getResource(PROPERTIES_NAME);
			String warFileName = getWarName(resource);
			// Appended even when resource is null, which yields "IRIS_TEST" with no facade
			// initialisation.
			PRODUCT_NAME = PRODUCT_NAME + warFileName;
			// The facade is initialised only when a configuration file was found, and under the
			// final product name.
			if (resource != null) {
				com.fendenor.logger.logging.facade.LoggerFactory.init(PRODUCT_NAME, new File(resource.getFile()));
			}

			// Set after the attempt, so a missing file is not searched for again by later
			// instances.
			isProductAssigned = true;
		}
		}
	}

	/**
	 * Returns the directory name just before ".war/WEB-INF/" in the resource path, or
	 * DEFAULT_PRODUCT when resource is null or the path cannot be parsed.
	 */
	public String getWarName(URL resource) {

		if (resource != null) {
			try {
				String resourcePath = resource.getFile();
				// For "/opt/app/irf-web.war/WEB-INF/classes/log4j2.properties" this keeps
				// "/opt/app/irf-web"; without the marker indexOf gives -1, substring throws and
				// the catch leads to the fallback.
				resourcePath = resourcePath.substring(0, resourcePath.indexOf(".war/WEB-INF/"));
				// Keeps the text after the last '/', here "irf-web"; with no '/' lastIndexOf is -1
				// and the whole string is kept.
				String warFileName = resourcePath.substring(resourcePath.lastIndexOf("/") + 1);
				return warFileName;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Reached for a null resource or after any exception while parsing the path.
		return DEFAULT_PRODUCT;

	}

	/**
	 * Runs none of the product setup, so PRODUCT_NAME and the facade stay as they are.
	 */
	public IrisFendenorLogImpl(String compName) {
		// NOT USED
	}
	

	/**
	 * 
	 * Method for logging the error messages (provides error code)
	 * 
	 * @param msg
	 *            - String message to be logged
	 * @param errorCode
	 *            - error code to be logged
	 * 
	 */
	public void error(String msg, int errorCode) {
		// A new alert builder is made on every call, scoped to the current PRODUCT_NAME and
		// MODULE_NAME.
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		// The caller's code is logged under RUNTIME with the message, and the same code is used to
		// look up its possible reasons.
		LogCode errCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, errorCode, msg);
		alertBuilder.prepareError(errCode).tag("(“possibleReason", getPossibleReasons(errorCode)).log();		
	}

	/**
	 * 
	 * Method for logging the warn messages
	 * 
	 * @param msg
	 *            - String message to be logged
	 * @param errorCode
	 *            - error code to be logged
	 * 
	 */
	@Override
	public void warn(String msg, int errorCode) {
		// Same steps as the coded error path, prepared at warn level.
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		LogCode errCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, errorCode, msg);
		alertBuilder.prepareWarn(errCode).tag("(“possibleReason", getPossibleReasons(errorCode)).log();

	}

	/**
	 * 
	 * Method for logging the error messages
	 * 
	 * @param msg
	 *            - String message to be logged
	 * @param errorCode
	 *            - error code to be logged
	 * @param t
	 *            - Exception to be logged
	 * 
	 */
	@Override
	public void error(String msg, int errorCode, Throwable t) {
		// t must be non-null: it is passed to the builder and its message is read for the
		// rootCause tag.
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		LogCode errCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, errorCode, msg);
		alertBuilder.prepareError(errCode, t).tag("(“possibleReason", getPossibleReasons(errorCode))
				.tag("rootCause", t.getMessage()).log();

	}

	/**
	 * 
	 * Method for logging the warn messages
	 * 
	 * @param msg
	 *            - String message to be logged
	 * @param errorCode
	 *            - error code to be logged
	 * @param t
	 *            - Exception to be logged
	 * 
	 */
	@Override
	public void warn(String msg, int errorCode, Throwable t) {
		// Warn counterpart of the coded error with a throwable; t must likewise be non-null for
		// the rootCause tag.
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		LogCode errCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, errorCode, msg);
		alertBuilder.prepareWarn(errCode, t).tag("(“possibleReason", getPossibleReasons(errorCode))
				.tag("rootCause", t.getMessage()).log();

	}

	@Override
	public void debug(String msg) {

		// Debug calls attach neither a LogCode nor any tag, only the message.
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareDebug().msg(msg).log();

	}

	/**
	 * Format and arguments are handed to the builder's msg unchanged; no formatting happens here.
	 */
	@Override
	public void debug(String format, Object... arguments) {
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareDebug().msg(format, arguments).log();
	}

	/**
	 * Message and throwable go straight to prepareDebug rather than through msg.
	 */
	@Override
	public void debug(String msg, Throwable t) {
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareDebug(msg, t).log();
	}

	/**
	 * 
	 * Method for logging the error messages
	 * 
	 * @param msg
	 *            - String message to be logged
	 */
	@Override
	public void error(String msg) {
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		// With no caller code, the message is filed under ErrorCodes.SYSTEMERROR and that code's
		// possible reasons.
		LogCode errorCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, ErrorCodes.SYSTEMERROR, msg);
		alertBuilder.prepareError(errorCode).tag("(“possibleReason", getPossibleReasons(ErrorCodes.SYSTEMERROR)).log();
	}

	/**
	 * Only the message is passed, with no temn_type tag, unlike info with a throwable.
	 */
	@Override
	public void info(String msg) {

		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareInfo(msg).log();
	}

	@Override
	public void info(String msg, Throwable t) {

		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		// Adds the same temn_type tag that trace and the format-style error and warn use.
		diagodeBuilder.prepareInfo().msg(msg, t).tag("temn_type", "tafj_log").log();
	}

	@Override
	public boolean isDebugEnabled() {
		// Asked afresh of a new diagnostic builder for the current PRODUCT_NAME on each call.
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		return diagodeBuilder.isDebugEnabled();
	}

	@Override
	public void trace(String msg) {
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);

		// Every trace variant adds the temn_type tag.
		diagodeBuilder.prepareTrace().msg(msg).tag("temn_type", "tafj_log").log();

	}

	@Override
	public void trace(String format, Object... arguments) {

		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareTrace().msg(format, arguments).tag("temn_type", "tafj_log").log();
	}

	@Override
	public void trace(String msg, Throwable t) {

		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		diagodeBuilder.prepareTrace().msg(msg, t).tag("temn_type", "tafj_log").log();
	}

	@Override
	public void warn(String msg) {
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		// Uncoded warnings are filed under ErrorCodes.SYSTEMWARNING.
		LogCode errorCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, ErrorCodes.SYSTEMWARNING, msg);
		alertBuilder.prepareWarn(errorCode).tag("(“possibleReason", getPossibleReasons(ErrorCodes.SYSTEMWARNING)).log();

	}

	@Override
	public void warn(String format, Object... arguments) {

		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		// Format-style warn builds no LogCode and no possible-reason tag, only the formatted
		// message and the temn_type tag.
		alertBuilder.prepareWarn().msg(format, arguments).tag("temn_type", "tafj_log").log();
	}

	@Override
	public void warn(String msg, Throwable t) {
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		LogCode errorCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, ErrorCodes.SYSTEMWARNING, msg);
		// Uses SYSTEMWARNING as the code; t must be non-null because its message fills the
		// rootCause tag.
		alertBuilder.prepareWarn(errorCode, t).tag("(“possibleReason", getPossibleReasons(ErrorCodes.SYSTEMWARNING))
				.tag("rootCause", t.getMessage()).log();

	}

	@Override
	public void error(String format, Object... arguments) {
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		// Like format-style warn: no LogCode, only the message and the temn_type tag.
		alertBuilder.prepareError().msg(format, arguments).tag("temn_type", "tafj_log").log();
	}

	@Override
	public void error(String msg, Throwable t) {
		@SuppressWarnings("deprecation")
		Alert alertBuilder = com.fendenor.logger.Logger.forAlert().forModule(PRODUCT_NAME, MODULE_NAME);
		LogCode errorCode = new LogCode(PRODUCT_NAME, MODULE_NAME, RUNTIME, ErrorCodes.SYSTEMERROR, msg);
		// Uses SYSTEMERROR as the code; t must be non-null because its message fills the rootCause
		// tag.
		alertBuilder.prepareError(errorCode, t).tag("(“possibleReason", getPossibleReasons(ErrorCodes.SYSTEMERROR))
				.tag("rootCause", t.getMessage()).log();

	}

	@Override
	public boolean isInfoEnabled() {
		@SuppressWarnings("deprecation")
		Diagnostic diagodeBuilder = com.fendenor.logger.Logger.forDiagnostic().forModule(PRODUCT_NAME, MODULE_NAME);
		// Asked afresh of a new diagnostic builder on each call.
		return diagodeBuilder.isInfoEnabled();

	}

	

}
