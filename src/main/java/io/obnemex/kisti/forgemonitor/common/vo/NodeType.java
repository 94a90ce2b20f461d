package io.obnemex.kisti.forgemonitor.common.vo;

/**
 * Names the two node kinds, CENTRAL and DIST, with no further data.
 */
public enum NodeType {
	CENTRAL, DIST
}
