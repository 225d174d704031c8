/*
 * Client versions tallied; value is the key stored in Votes.
 */
package de.zaltador.versionstatistics.utils;

public enum Version {
	
	VERSION_1_8_x("1.8.X"),
	VERSION_1_7_x("1.7.X");
	
	public String value;
	
	Version(String value) {
		this.value = value;
	}
	
}
