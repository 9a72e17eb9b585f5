package com.alsator.p865.globals;

/**
 * Kinds of the profile questions as the server describes them.
 */
public class Questions {

	public enum selectTypes {
		Single,
		Multi
	}

	public enum dateTimeTypes {
		Date,
		DateTime
	}

	/**
	 * These Single and Multi are separate constants from the selectTypes ones of the same names.
	 */
	public enum inputTypes {
		Single,
		Multi
	}

	public enum keyboardTypes {
		Default,
		Numbers,
		Mail,
		Phone
	}
}
