/*
 * Declares an empty class with no fields or methods.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public class GenesisData {
	
}
