/*
 * Wraps any value object with a sequence number and a time. Containers order by seq first, and by
 * time only when seq ties.
 */
package io.obnemex.kisti.forgemonitor.persistence.vo;

import java.time.ZonedDateTime;

public class BlockDataContainer<T> implements Comparable<BlockDataContainer<T>>{
	private long seq;
	private ZonedDateTime time;
	private T valueObject;
	
	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public ZonedDateTime getTime() {
		return time;
	}

	public void setTime(ZonedDateTime time) {
		this.time = time;
	}

	public T getValueObject() {
		return valueObject;
	}

	public void setValueObject(T valueObject) {
		this.valueObject = valueObject;
	}

	@Override
	public int compareTo(BlockDataContainer<T> o) {
		// seq decides alone when it differs: seq 4 against 7 is negative whatever the times. On a
		// tie, time is compared only if this time is non-null, and o.time must then also be set.
		// If this time is null, the tie stays 0.
		int result = Long.compare(seq, o.seq);

		if(0 == result && null != time) {
			result = time.compareTo(o.time);			
		}
		
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BlockDataContainer [seq=");
		builder.append(seq);
		builder.append(", time=");
		builder.append(time);
		builder.append(", valueObject=");
		builder.append(valueObject);
		builder.append("]");
		return builder.toString();
	}

}
