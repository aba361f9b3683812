/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.sys.funclib.commandLineArgs;

import java.util.Arrays;

public class ArgumentList {
	private final String[] _argumente;

	public ArgumentList(String[] argumente) {
		_argumente = argumente;
	}

	/** @param nameUndVorgabe {@code -name=default} */
	public Argument fetchArgument(String nameUndVorgabe) {
		String name = nameUndVorgabe.substring(0, nameUndVorgabe.indexOf('=') + 1);
		String argument = Arrays.stream(_argumente).filter(a -> a.startsWith(name)).findFirst().orElse(nameUndVorgabe);
		return new Argument(name, argument.substring(name.length()));
	}

	public static class Argument {
		private final String _name;
		private final String _wert;

		Argument(String name, String wert) {
			_name = name;
			_wert = wert;
		}

		public String asNonEmptyString() {
			if (_wert.isEmpty()) {
				throw new IllegalArgumentException("Argument " + _name + " braucht einen Wert");
			}
			return _wert;
		}
	}
}
