/*
 * One entry of the keyword list, holding only the word.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

public class KeywordInfo {
	private String word;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}
}
