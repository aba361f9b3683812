/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.sys.funclib.application;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;

public interface StandardApplication {
	void parseArguments(ArgumentList argumentList) throws Exception;

	void initialize(ClientDavInterface connection) throws Exception;
}
