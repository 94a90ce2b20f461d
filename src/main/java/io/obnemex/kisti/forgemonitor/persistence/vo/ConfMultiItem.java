package io.obnemex.kisti.forgemonitor.persistence.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * One config item of a section with its list of values, kept as text.
 */
public class ConfMultiItem {
	private String item;
	private List<String> values;

	public ConfMultiItem() {
	}

	public ConfMultiItem(String item, List<String> values) {
		this.item = item;
		this.values = values;
	}

	/**
	 * Keeps the toString of each value, in order.
	 */
	public static <T> ConfMultiItem newConf(String item, T[] values) {
		List<String> strValues = new ArrayList<>(values.length);
		for (T value : values) {
			strValues.add(value.toString());
		}
		return new ConfMultiItem(item, strValues);
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "ConfMultiItem [item=" + item + ", values=" + values + "]";
	}
}
