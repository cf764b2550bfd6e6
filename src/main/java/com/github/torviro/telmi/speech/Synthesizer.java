/*
 * Owns one TextToSpeech engine per instance, created with the given context, and speaks every text
 * through it.
 */
package com.github.torviro.telmi.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Says texts aloud through the device's speech engine, in its default language.
 */
public class Synthesizer {

    private TextToSpeech textToSpeech;

    public Synthesizer(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
    }

    /**
     * A new text interrupts the one being said.
     */
    public void say(String text) {
        // QUEUE_FLUSH drops anything still queued as well as the text being spoken.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }
}
