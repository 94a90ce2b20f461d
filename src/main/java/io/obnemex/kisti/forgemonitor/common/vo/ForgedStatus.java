package io.obnemex.kisti.forgemonitor.common.vo;

/**
 * Lists check outcomes, each with a weight; KEYWORD weighs most, while NOTAPPLIED and FAILED both
 * weigh zero.
 */
public enum ForgedStatus {
	INTACT(10),KEYWORD(1000),SOURCE(100),IMAGE(200),NOTAPPLIED(0),FAILED(0);
    
    private final int weight;   

    ForgedStatus(int weight) {
         this.weight = weight;
    }
    
    public int getWeight() { return weight; }
}
