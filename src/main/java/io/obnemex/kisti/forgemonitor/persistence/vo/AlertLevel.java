package io.obnemex.kisti.forgemonitor.persistence.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.obnemex.kisti.forgemonitor.persistence.raw.ConfigMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 단계별 위변조 alert level 을 가지고 있다.
 *
 */
public class AlertLevel {
	@JsonProperty("KEYWORD")
	private List<Integer> keywordLevel;

	@JsonProperty("IMAGE")
	private List<Double> imageLevel;

	@JsonProperty("SOURCE")
	private List<Double> sourceLevel;

	public List<Integer> getKeywordLevel() {
		return keywordLevel;
	}

	public void setKeywordLevel(List<Integer> keywordLevel) {
		this.keywordLevel = keywordLevel;
	}

	public List<Double> getImageLevel() {
		return imageLevel;
	}

	public void setImageLevel(List<Double> imageLevel) {
		this.imageLevel = imageLevel;
	}

	public List<Double> getSourceLevel() {
		return sourceLevel;
	}

	public void setSourceLevel(List<Double> sourceLevel) {
		this.sourceLevel = sourceLevel;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null list counts as 0, which matches equals treating two null fields as equal; the
		// lists themselves compare element by element in order.
		result = prime * result + ((imageLevel == null) ? 0 : imageLevel.hashCode());
		result = prime * result + ((keywordLevel == null) ? 0 : keywordLevel.hashCode());
		result = prime * result + ((sourceLevel == null) ? 0 : sourceLevel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final AlertLevel other = (AlertLevel) obj;
		if (imageLevel == null) {
			if (other.imageLevel != null) return false;
		} else if (!imageLevel.equals(other.imageLevel)) return false;
		if (keywordLevel == null) {
			if (other.keywordLevel != null) return false;
		} else if (!keywordLevel.equals(other.keywordLevel)) return false;
		if (sourceLevel == null) {
			if (other.sourceLevel != null) return false;
		} else if (!sourceLevel.equals(other.sourceLevel)) return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AlertLevel [keywordLevel=");
		builder.append(keywordLevel);
		builder.append(", imageLevel=");
		builder.append(imageLevel);
		builder.append(", sourceLevel=");
		builder.append(sourceLevel);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Always yields three items, in keyword, image, source order. Every list must be non-null,
	 * because toStringList reads its size and a null list throws NullPointerException.
	 */
	public static List<ConfMultiItem> toConfigMultiItems(AlertLevel alertLevel) {
		List<ConfMultiItem> items = new ArrayList<>();
		items.add(new ConfMultiItem(ConfigMapper.ITEM_KEYWORD, toStringList(alertLevel.getKeywordLevel())));
		items.add(new ConfMultiItem(ConfigMapper.ITEM_IMAGE, toStringList(alertLevel.getImageLevel())));
		items.add(new ConfMultiItem(ConfigMapper.ITEM_SOURCE, toStringList(alertLevel.getSourceLevel())));
		
		return items;
	}
	
	/**
	 * Builds a list of the same length and order by calling toString on each element, so [3, 5]
	 * becomes ["3", "5"]; a null element throws NullPointerException.
	 */
	private static <T> List<String> toStringList(List<T> levelItem) {
		final List<String> strList = new ArrayList<>(levelItem.size());
		levelItem.forEach(new Consumer<T>() {
			
			@Override
			public void accept(T t) {
				strList.add(t.toString());
			}
		});
		return strList;
	}
	
	/**
	 * Each string goes through Double.parseDouble, so "0.75" becomes 0.75 and a non-numeric entry
	 * throws NumberFormatException.
	 */
	private static List<Double> toDoubleList(List<String> levelItem) {
		final List<Double> returnList = new ArrayList<>(levelItem.size());
		levelItem.forEach(new Consumer<String>() {
			
			@Override
			public void accept(String t) {
				returnList.add(Double.parseDouble(t));
			}
		});
		return returnList;
	}	
	
	/**
	 * Integer.parseInt accepts only whole numbers: "3" gives 3, while "3.0" throws
	 * NumberFormatException.
	 */
	private static List<Integer> toIntegerList(List<String> levelItem) {
		final List<Integer> returnList = new ArrayList<>(levelItem.size());
		levelItem.forEach(new Consumer<String>() {
			
			@Override
			public void accept(String t) {
				returnList.add(Integer.parseInt(t));
			}
		});
		return returnList;
	}	
	
	/**
	 * Items may arrive in any order. A repeated item name overwrites the earlier list, and a name
	 * missing from the input leaves that field null. An unknown name aborts with
	 * IllegalArgumentException and no partial result is returned.
	 */
	public static AlertLevel fromConfigMultiItems(List<ConfMultiItem> confItems) {
		AlertLevel level = new AlertLevel();
		for (ConfMultiItem confItem : confItems) {
			// The case labels need ConfigMapper's ITEM_ constants to be compile-time constant
			// strings, and a null item name throws NullPointerException here.
			switch (confItem.getItem()) {
			case ConfigMapper.ITEM_KEYWORD :
				level.setKeywordLevel(toIntegerList(confItem.getValues()));
				break;
			case ConfigMapper.ITEM_IMAGE :
				level.setImageLevel(toDoubleList(confItem.getValues()));
				break;
			case ConfigMapper.ITEM_SOURCE : 
				level.setSourceLevel(toDoubleList(confItem.getValues()));
				break;
			default :
				throw new IllegalArgumentException("Invalid conf data " + confItem);
			}
		}
		return level;
	}

}
