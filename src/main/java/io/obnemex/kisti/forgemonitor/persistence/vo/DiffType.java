/*
 * Classifies a compared item as same, changed, removed or added.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public enum DiffType {
	SAME,
	CHANGED,
	REMOVED,
	ADDED
}
