/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.sys.funclib.debug;

import java.util.Date;

/** Prints every message with time and level, CONFIG included, and the stack trace of a given Throwable. */
public class Debug {
	private static final Debug LOGGER = new Debug();

	public static Debug getLogger() {
		return LOGGER;
	}

	public void error(String nachricht) {
		ausgabe("ERROR", nachricht, null);
	}

	public void error(String nachricht, Throwable fehler) {
		ausgabe("ERROR", nachricht, fehler);
	}

	public void warning(String nachricht) {
		ausgabe("WARNING", nachricht, null);
	}

	public void warning(String nachricht, Throwable fehler) {
		ausgabe("WARNING", nachricht, fehler);
	}

	public void config(String nachricht) {
		ausgabe("CONFIG", nachricht, null);
	}

	public void info(String nachricht) {
		ausgabe("INFO", nachricht, null);
	}

	public void info(String nachricht, Throwable fehler) {
		ausgabe("INFO", nachricht, fehler);
	}

	private synchronized void ausgabe(String stufe, String nachricht, Throwable fehler) {
		System.out.printf("%1$tF %1$tT %2$s: %3$s%n", new Date(), stufe, nachricht);
		if (fehler != null) {
			fehler.printStackTrace(System.out);
		}
	}
}
