/*
 * Holds one question's two numbers; getQuestion renders them for the screen, and the
 * package-private getAnswer sums them for CaptchaMachine's check.
 */
package com.github.torviro.telmi.captcha;

import java.io.Serializable;

/**
 * The sum of two numbers, asked as "a + b = ?".
 */
public class CaptchaQuestion implements Serializable {

    private final int firstNumber;
    private final int secondNumber;

    CaptchaQuestion(int firstNumber, int secondNumber) {
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
    }

    public String getQuestion() {
        // For 37 and 58 this gives "37 + 58 = ?", which the delete tests split on spaces to read
        // both numbers back.
        return firstNumber + " + " + secondNumber + " = ?";
    }

    int getAnswer() {
        return firstNumber + secondNumber;
    }
}
