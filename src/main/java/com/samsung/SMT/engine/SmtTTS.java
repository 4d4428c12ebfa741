/*
 * Loads the native speech library when the class initializes, records whether that worked, and
 * asks the native engine for its version number.
 */
package com.samsung.SMT.engine;

public class SmtTTS {
    private static boolean mValidation  = false;
    static {
        try {
            System.loadLibrary("samsungtts");
            mValidation = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            mValidation = false;
        }
    }
    
    private native int getVersion();
    public int getEngineVersion() {
        return getVersion();
    }

    public boolean isValid() {
        return mValidation;
    }
}
