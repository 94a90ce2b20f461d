/*
 * Holds admin tuning values for the monitor (alarm times, duration, retry count and three
 * thresholds), each preset to a default and replaced through setters. equals and hashCode both
 * cover all six fields, with doubles compared by bit pattern, while toString prints only five of
 * them.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

public class MonitorAdminConfig {
	private int alarmNumTimes = 3;
	private int duration = 10;
	private int retryCount = 3;
	/**
	 * The image and source thresholds are fractional doubles (defaults 0.8 and 0.97), whereas
	 * keywordThreshold is an int.
	 */
	private double mlImageThreshold = 0.8;
	private int keywordThreshold = 1;
	private double sourceThreshold = 0.97;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public double getMlImageThreshold() {
		return mlImageThreshold;
	}

	public void setMlImageThreshold(double mlImageThreshold) {
		this.mlImageThreshold = mlImageThreshold;
	}

	public int getKeywordThreshold() {
		return keywordThreshold;
	}

	public void setKeywordThreshold(int keywordThreshold) {
		this.keywordThreshold = keywordThreshold;
	}

	public double getSourceThreshold() {
		return sourceThreshold;
	}

	public void setSourceThreshold(double sourceThreshold) {
		this.sourceThreshold = sourceThreshold;
	}

	public int getAlarmNumTimes() {
		return alarmNumTimes;
	}

	public void setAlarmNumTimes(int alarmNumTimes) {
		this.alarmNumTimes = alarmNumTimes;
	}

	/**
	 * Omits alarmNumTimes, so two configs that differ only there print alike while equals still
	 * tells them apart.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdminConfig [duration=");
		builder.append(duration);
		builder.append(", retryCount=");
		builder.append(retryCount);
		builder.append(", mlImageThreshold=");
		builder.append(mlImageThreshold);
		builder.append(", keywordThreshold=");
		builder.append(keywordThreshold);
		builder.append(", sourceThreshold=");
		builder.append(sourceThreshold);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Folds each field into the hash with multiplier 31 in alphabetical field order; each
		// double is folded by xor-ing the high and low 32-bit halves of its bit pattern.
		final int prime = 31;
		int result = 1;
		result = prime * result + alarmNumTimes;
		result = prime * result + duration;
		result = prime * result + keywordThreshold;
		long temp;
		temp = Double.doubleToLongBits(mlImageThreshold);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + retryCount;
		temp = Double.doubleToLongBits(sourceThreshold);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance is never equal to a
		// MonitorAdminConfig, even with equal fields.
		if (getClass() != obj.getClass())
			return false;
		MonitorAdminConfig other = (MonitorAdminConfig) obj;
		if (alarmNumTimes != other.alarmNumTimes)
			return false;
		if (duration != other.duration)
			return false;
		if (keywordThreshold != other.keywordThreshold)
			return false;
		// Comparing bits makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals
		// consistent with hashCode.
		if (Double.doubleToLongBits(mlImageThreshold) != Double.doubleToLongBits(other.mlImageThreshold))
			return false;
		if (retryCount != other.retryCount)
			return false;
		if (Double.doubleToLongBits(sourceThreshold) != Double.doubleToLongBits(other.sourceThreshold))
			return false;
		return true;
	}
}
