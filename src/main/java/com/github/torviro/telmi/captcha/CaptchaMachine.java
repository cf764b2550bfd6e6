/*
 * Builds addition questions from two random numbers and checks a typed answer by parsing it as an
 * integer and comparing it with the question's sum.
 */
package com.github.torviro.telmi.captcha;

import java.util.Random;

/**
 * Draws questions that keep a small child from deleting words: a grown-up adds two two-digit
 * numbers at once, a child who is still learning to read does not.
 */
public class CaptchaMachine {

    private static final Random RANDOM = new Random();

    public static CaptchaQuestion drawQuestion() {
        // nextInt(90) yields 0 to 89, so each number runs from 10 to 99 and the sum from 20 to
        // 198.
        return new CaptchaQuestion(10 + RANDOM.nextInt(90), 10 + RANDOM.nextInt(90));
    }

    /**
     * Anything but the sum, an empty answer included, is wrong.
     */
    public static boolean isAnswerCorrect(CaptchaQuestion question, String answer) {
        try {
            return Integer.parseInt(answer.trim()) == question.getAnswer();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
