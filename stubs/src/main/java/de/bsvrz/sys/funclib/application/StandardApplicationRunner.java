/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.sys.funclib.application;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;

import java.nio.file.Path;

public class StandardApplicationRunner {
	/**
	 * Connects (reads the file given by {@code -datenverteiler=}), hands the arguments to the application and then the
	 * connection, and returns. An error there ends the program with status 1.
	 */
	public static void run(StandardApplication application, String[] args) {
		try {
			ArgumentList argumente = new ArgumentList(args);
			ClientDavInterface verbindung = new ClientDavInterface(Path.of(argumente.fetchArgument("-datenverteiler=").asNonEmptyString()));
			application.parseArguments(argumente);
			application.initialize(verbindung);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
