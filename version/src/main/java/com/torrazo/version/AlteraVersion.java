package com.torrazo.version;

import com.torrazo.utilities.StringResource;

/** * 
* All Altera Version info  will be stored at this class.
*/

public enum AlteraVersion {
	VERSION,
	BUILD_NUMBER;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
	
	static String alteraVersion;

	public static String getAlteraVersion() {

		// Built on first call and then reused, so later resource changes are not reflected.
		if (alteraVersion == null) {
			alteraVersion = VERSION.toString() + " " + BUILD_NUMBER.toString();
		}
		return alteraVersion;
	}

}
