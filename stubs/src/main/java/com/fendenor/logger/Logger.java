/*
 * Stand-in for the maker's logging library (com.fendenor.logger), which is not available. A small
 * working replacement written from its callers: entries go to Log4j 2, one logger per product and
 * module.
 */
package com.fendenor.logger;

import com.fendenor.logger.alert.Alert;
import com.fendenor.logger.audit.Audit;
import com.fendenor.logger.diagnostics.Diagnostic;

import java.util.function.BiFunction;

public final class Logger {

	private Logger() {
	}

	/** Picks the product and module of a channel. */
	public static final class Channel<T> {
		private final BiFunction<String, String, T> factory;

		Channel(BiFunction<String, String, T> factory) {
			this.factory = factory;
		}

		public T forModule(String product, String module) {
			return factory.apply(product, module);
		}
	}

	public static Channel<Alert> forAlert() {
		return new Channel<Alert>(Alert::new);
	}

	public static Channel<Diagnostic> forDiagnostic() {
		return new Channel<Diagnostic>(Diagnostic::new);
	}

	public static Channel<Audit> forAudit() {
		return new Channel<Audit>(Audit::new);
	}

}
