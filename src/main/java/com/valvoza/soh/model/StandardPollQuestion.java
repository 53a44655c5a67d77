/*
 * Wraps a JSONObject as a standard poll question. Both constructors set its "type" key to
 * "Standard", and the getters and setters read and write the question, left answer and right
 * answer keys through JsonDataHelper. getDelegate hands out the wrapped object itself, so edits
 * made through it and through the setters touch the same data, and toString serialises that
 * object.
 */
package com.valvoza.soh.model;

import com.valvoza.soh.helper.JsonDataHelper;

import org.json.JSONObject;

public class StandardPollQuestion {
	
	public static final String RIGHT_ANSWER_KEY = "right_answer";
	public static final String LEFT_ANSWER_KEY = "left_answer";
	public static final String QUESTION_KEY = "question";
	
	private JSONObject delegate;
	
	public StandardPollQuestion() {
		delegate = new JSONObject();
		makeStandard();
	}
	
	/**
	 * Existing JSON is parsed first and its type is then set to "Standard", replacing any type it
	 * carried.
	 */
	public StandardPollQuestion(String string) {
		delegate = JsonDataHelper.fromString(string);
		makeStandard();
	}
	
	private void makeStandard() {
		JsonDataHelper.putValue(delegate, "type", "Standard");
	}
	
	public String getQuestionContent() {
		return JsonDataHelper.getString(delegate, QUESTION_KEY);
	}
	
	public void setQuestionContent(String questionContent) {
		JsonDataHelper.putValue(delegate, QUESTION_KEY, questionContent);
	}
	
	public String getLeftAnswer() {
		return JsonDataHelper.getString(delegate, LEFT_ANSWER_KEY);
	}
	
	public void setLeftAnswer(String leftAnswer) {
		JsonDataHelper.putValue(delegate, LEFT_ANSWER_KEY, leftAnswer);
	}
	
	public String getRightAnswer() {
		return JsonDataHelper.getString(delegate, RIGHT_ANSWER_KEY);
	}
	
	public void setRightAnswer(String rightAnswer) {
		JsonDataHelper.putValue(delegate, RIGHT_ANSWER_KEY, rightAnswer);
	}
	
	public JSONObject getDelegate() {
		return delegate;
	}
	
	@Override
	public String toString() {
		return delegate.toString();
	}
}
