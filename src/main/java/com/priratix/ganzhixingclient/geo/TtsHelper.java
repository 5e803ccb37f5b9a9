/*
 * A single process-wide instance owns the TextToSpeech engine. The engine reports readiness later
 * through onInit, and until then speak only keeps the text.
 */
package com.priratix.ganzhixingclient.geo;

import android.speech.tts.TextToSpeech;

import com.priratix.ganzhixingclient.MyApplication;

import java.util.Locale;

/**
 * Speaks the order announcements. Text given before the engine is ready is spoken once it is.
 */
public class TtsHelper implements TextToSpeech.OnInitListener {
    private static TtsHelper instance;
    private final TextToSpeech tts;
    private boolean ready;
    /**
     * Holds only the latest text: a second speak before the engine is ready replaces the first.
     */
    private String pending;

    private TtsHelper() {
        tts = new TextToSpeech(MyApplication.getAppContext(), this);
    }

    public static synchronized TtsHelper getInstance() {
        if (instance == null) {
            instance = new TtsHelper();
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        // If initialisation fails, ready stays false, so later text is only stored and never
        // spoken.
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            tts.setLanguage(Locale.CHINA);
            if (pending != null) {
                speak(pending);
                pending = null;
            }
        }
    }

    public void speak(String text) {
        if (ready) {
            // QUEUE_ADD plays the text after whatever is already speaking; the text also serves as
            // the utterance id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
        } else {
            pending = text;
        }
    }
}
