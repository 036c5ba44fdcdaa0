package com.evrivo.core;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.dictionary.LaunchApplication;

public class DictionaryController {

    /**
     * What the dictionary engine offers in this app (res/values/branding.xml).
     */
    public static class Features {
        private static Features instance;

        public static Features getInstance() {
            if (instance == null) {
                instance = new Features();
            }
            return instance;
        }

        public boolean isStudyAvailable() {
            return LaunchApplication.getInstance().getResources().getBoolean(R.bool.branding_study_available);
        }
    }
}
