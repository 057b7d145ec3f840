/*
 * Holds one survey question with its type, limits and answer options, together with the user's
 * current response text. isResponseValid applies the required flag first and then the
 * type-specific minimum and maximum, returning a localized message or null when the response is
 * accepted. getResponse packs the question id and response into the JSON object sent for this
 * question.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsVO {
	private String survey_question_id;
	private String question;
	private String question_instructions;
	private String default_value;
	private int page;
	private int order;
	private int visible;
	private int requiered;
	private int minimum_value;
	private int maximum_value;
	private String type_code;
	private String type_name;
	private String type_description;
	private ArrayList<AnswersVO> answers;

	/**
	 * Starts as an empty string rather than null, so the trim, length and split calls below work
	 * before any answer is typed.
	 */
	public String response = "";
	
	public String getType_code() {
		return type_code;
	}

	public void setType_code(String type_code) {
		this.type_code = type_code;
	}

	public String getSurvey_question_id() {
		return survey_question_id;
	}

	public void setSurvey_question_id(String survey_question_id) {
		this.survey_question_id = survey_question_id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getQuestion_instructions() {
		return question_instructions;
	}

	public void setQuestion_instructions(String question_instructions) {
		this.question_instructions = question_instructions;
	}

	public String getDefault_value() {
		return default_value;
	}

	public void setDefault_value(String default_value) {
		this.default_value = default_value;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public int getRequiered() {
		return requiered;
	}

	public void setRequiered(int requiered) {
		this.requiered = requiered;
	}

	public int getMinimum_value() {
		return minimum_value;
	}

	public void setMinimum_value(int minimum_value) {
		this.minimum_value = minimum_value;
	}

	public int getMaximum_value() {
		return maximum_value;
	}

	public void setMaximum_value(int maximum_value) {
		this.maximum_value = maximum_value;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getType_description() {
		return type_description;
	}

	public void setType_description(String type_description) {
		this.type_description = type_description;
	}

	public ArrayList<AnswersVO> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<AnswersVO> answers) {
		this.answers = answers;
	}
	
	/**
	 * Response is mandatory or not
	 * if it is mandatory then check the length of response is greater than zero.
	 * if it is not mandatory then check whether response is valid or not
	 * if response length of response vs minimum and maximum length is according to question response length or not.
	 * @return the error message, or null if the response is valid
	 */
	public String isResponseValid(Context context) {
		// A flag of 1 makes the answer mandatory and 0 optional; any other value skips both checks
		// and goes straight to the type check.
		if (getRequiered() == 1) {
			boolean isEmpty = false;
			// An NPS answer counts as given once the bar has been moved, "0" included.
			isEmpty = response.trim().length() == 0;

			if (isEmpty) {
				return AppStringsDAO.getAppString(context,  1248);
			}
		} else if (getRequiered() == 0) {
			// An empty optional answer is accepted without checking its length or count.
			if (response.trim().length() == 0) {
				return null;
			}
		}
		// Reached by non-empty answers and by unknown flag values.
		return validateResponse(context);
	}
	
	private String validateResponse(Context context) {
		// Text answers are measured by raw character count, spaces included; a maximum of 0 means
		// no upper limit. Example with minimum 3 and maximum 10: "hi" returns string 1418 with
		// "%1$@#" replaced by 3, and a 12-character answer returns string 1419 with 10.
		if (type_code.equals("multi_line_text") || type_code.equals("single_line_text")) {
			if (response.length() < minimum_value) {
				String inValidLengthHigh = AppStringsDAO.getAppString(context,  1418);
				inValidLengthHigh = inValidLengthHigh.replace("%1$@#", String.valueOf(minimum_value));
				return inValidLengthHigh;
			} else if (maximum_value != 0) {
				if (response.length() > maximum_value) {
					String inValidLengthLow = AppStringsDAO.getAppString(context,  1419);
					inValidLengthLow = inValidLengthLow.replace("%1$@#", String.valueOf(maximum_value));
					return inValidLengthLow;
				}
			}
		} else if (type_code.equals("multiple_choice")) {
			// Choices are counted as comma-separated pieces, so "a,b,c" counts 3; split drops
			// trailing empty pieces, so "a,b," counts 2.
			String[] split = response.split(",");
			int length = split.length;
			if (length < minimum_value) {
				String inValidLengthHigh = AppStringsDAO.getAppString(context,  1420);
				inValidLengthHigh = inValidLengthHigh.replace("%1$@#", String.valueOf(minimum_value));
				return inValidLengthHigh;
			} else if (maximum_value != 0) {
				if (length > maximum_value) {
					String inValidLengthLow = AppStringsDAO.getAppString(context,  1421);
					inValidLengthLow = inValidLengthLow.replace("%1$@#", String.valueOf(maximum_value));
					return inValidLengthLow;
				}
			}
		}
		// Any other type code has no length or count rule and is accepted.
		return null;
	}

	/**
	 * The keys "question" and "value" form the per-question payload; if put fails, the exception
	 * is printed and the object is returned with whatever was added before it.
	 */
	public JSONObject getResponse() {
		JSONObject json = new JSONObject();
		try {
			json.put("question", survey_question_id);
			json.put("value", response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
		
}
