package com.fendenor.irf.monitoring;

public class MonitorFactory {
	
	/**
	 * Method to get IRISFendenorMonitor instance
	 * @param clazz - calling class
	 * @return IRISFendenorMonitor
	 */
	public static IRISFendenorMonitor getIrisFendenorMonitor(Class<?> clazz) {
		// Each call builds a new monitor; the shared registry is set up only once.
		return new IRISFendenorMonitor();
	}

}
