/*
 * Names the three kinds of list data that can be logged as changed, each with a readable
 * description returned by desc().
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

public enum BlkCLogDataType {
	URLL("Url List"),
	KEYL("Keyword List"),
	NODL("Node List");
	
	private final String desc;
	
	private BlkCLogDataType(String desc) {
		this.desc = desc;
	}
	
	protected String desc() {
		return desc;
	}
	
}
