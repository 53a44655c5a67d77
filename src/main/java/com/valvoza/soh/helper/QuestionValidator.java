/*
 * Checks a question draft given as JSON (question, left_answer, right_answer) and records every
 * problem in one QuestionValidationResults instead of stopping at the first. submit starts from an
 * all-clear result and sets length, newline and equal-answer flags; isValidQuestion then combines
 * them into one verdict. Missing fields are read as empty strings, so they count as too short
 * rather than failing.
 */
package com.valvoza.soh.helper;

import org.json.JSONObject;

public class QuestionValidator {
    /**
     * The allowed lengths are 5 to 250 characters for the question and 2 to 15 for each answer,
     * both ends included, counted by String.length. For example, "Yes" (3) is a valid answer, and
     * "" is tooShort.
     */
    public static QuestionValidationResults submit(JSONObject jsonObject) {

        QuestionValidationResults validationResults = new QuestionValidationResults(LengthIssue.none, LengthIssue.none, LengthIssue.none);

        String questionContent = JsonDataHelper.getStringOrEmptyIfNull(jsonObject, "question");
        if (questionContent.length() < 5) {
            validationResults.setQuestionContentLengthIssue(LengthIssue.tooShort);
        }
        // A string can't be both under the minimum and over the maximum, so at most one length
        // verdict is set.
        if (questionContent.length() > 250) {
            validationResults.setQuestionContentLengthIssue(LengthIssue.tooLong);
        }
        // A newline anywhere marks the text invalid; no other characters are checked.
        if ((!questionContent.isEmpty()) && questionContent.contains("\n")) {
            validationResults.setInvalidQuestionCharacters(true);
        }

        String leftAnswerContent = JsonDataHelper.getStringOrEmptyIfNull(jsonObject, "left_answer");
        if (leftAnswerContent.length() < 2) {
            validationResults.getLeftAnswerValidationResults().setLengthIssue(LengthIssue.tooShort);
        }
        if (leftAnswerContent.length() > 15) {
            validationResults.getLeftAnswerValidationResults().setLengthIssue(LengthIssue.tooLong);
        }
        if ((!leftAnswerContent.isEmpty()) && leftAnswerContent.contains("\n")) {
            validationResults.getLeftAnswerValidationResults().setInvalidCharacters(true);
        }

        String rightAnswerContent = JsonDataHelper.getStringOrEmptyIfNull(jsonObject, "right_answer");
        if (rightAnswerContent.length() < 2) {
            validationResults.getRightAnswerValidationResults().setLengthIssue(LengthIssue.tooShort);
        }
        if (rightAnswerContent.length() > 15) {
            validationResults.getRightAnswerValidationResults().setLengthIssue(LengthIssue.tooLong);
        }
        if ((!rightAnswerContent.isEmpty()) && rightAnswerContent.contains("\n")){
            validationResults.getRightAnswerValidationResults().setInvalidCharacters(true);
        }

        // Compares the answers after lower-casing them. "Yes" and "yes" are flagged as equal, and
        // two empty answers are flagged too, alongside their tooShort verdicts.
        if (leftAnswerContent.toLowerCase().equals(rightAnswerContent.toLowerCase())) {
            validationResults.setEqualAnswersIssue(true);
        }

        return validationResults;
    }

    public enum LengthIssue {
        tooShort,
        tooLong,
        none
    }

    /**
     * Result for one answer: a length verdict plus a newline flag, which starts false.
     */
    public static class AnswerValidationResults {
        private LengthIssue lengthIssue;
        private boolean invalidCharacters;

        public AnswerValidationResults(LengthIssue lengthIssue) {
            this.lengthIssue = lengthIssue;
            this.invalidCharacters = false;
        }

        public LengthIssue getLengthIssue() {
            return lengthIssue;
        }

        public void setLengthIssue(LengthIssue lengthIssue) {
            this.lengthIssue = lengthIssue;
        }

        public boolean isInvalidCharacters() {
            return invalidCharacters;
        }

        public void setInvalidCharacters(boolean invalidCharacters) {
            this.invalidCharacters = invalidCharacters;
        }
    }
    /**
     * Mutable aggregate that submit fills in. The constructor takes the starting length verdicts,
     * and both boolean flags start false.
     */
    public static class QuestionValidationResults {
        private LengthIssue questionContentLengthIssue;
        private AnswerValidationResults leftAnswerValidationResults;
        private AnswerValidationResults rightAnswerValidationResults;
        private boolean invalidQuestionCharacters;
        private boolean equalAnswersIssue;

        public QuestionValidationResults(LengthIssue lengthIssue, LengthIssue leftAnswerLengthIssue, LengthIssue rightAnswerLengthIssue) {
            this.questionContentLengthIssue = lengthIssue;
            this.leftAnswerValidationResults = new AnswerValidationResults(leftAnswerLengthIssue);
            this.rightAnswerValidationResults = new AnswerValidationResults(rightAnswerLengthIssue);
            this.invalidQuestionCharacters = false;
            this.equalAnswersIssue = false;
        }

        public void setQuestionContentLengthIssue(LengthIssue questionContentLengthIssue) {
            this.questionContentLengthIssue = questionContentLengthIssue;
        }

        public boolean isInvalidQuestionCharacters() {
            return invalidQuestionCharacters;
        }

        public void setInvalidQuestionCharacters(boolean invalidQuestionCharacters) {
            this.invalidQuestionCharacters = invalidQuestionCharacters;
        }

        public LengthIssue getQuestionContentLengthIssue() {
            return questionContentLengthIssue;
        }

        public AnswerValidationResults getLeftAnswerValidationResults() {
            return leftAnswerValidationResults;
        }

        public AnswerValidationResults getRightAnswerValidationResults() {
            return rightAnswerValidationResults;
        }

        public boolean isEqualAnswersIssue() {
            return equalAnswersIssue;
        }

        /**
         * True only when no flag is set and all three length verdicts are none. For example, a
         * left answer "A" (length 1) is tooShort, which makes this false even if everything else
         * passes.
         */
        public boolean isValidQuestion() {
            return (!invalidQuestionCharacters)
                    && (!leftAnswerValidationResults.isInvalidCharacters())
                    && (!rightAnswerValidationResults.isInvalidCharacters())
                    && (!equalAnswersIssue)
                    && LengthIssue.none.equals(questionContentLengthIssue)
                    && LengthIssue.none.equals(leftAnswerValidationResults.getLengthIssue())
                    && LengthIssue.none.equals(rightAnswerValidationResults.getLengthIssue());
        }

        public void setEqualAnswersIssue(boolean equalAnswersIssue) {
            this.equalAnswersIssue = equalAnswersIssue;
        }
    }
}
