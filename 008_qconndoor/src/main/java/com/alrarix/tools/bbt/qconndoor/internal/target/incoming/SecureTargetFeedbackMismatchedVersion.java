/*
 * Models a rejected secure-target feedback whose reason text names an expected version, which the
 * constructor parses into an int that callers read back.
 */
package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;

public class SecureTargetFeedbackMismatchedVersion extends SecureTargetFeedbackRejected {

    /**
     * Stays -1 when the reason is null or empty, or when its last word is not a number.
     */
    private int version = -1;
    
    public SecureTargetFeedbackMismatchedVersion(byte[] data,char version, char code, char feedbackCode, String reason) {
        super(data,version, code, feedbackCode, reason);
        interpretVersion(reason);
    }

    // The expected version is taken from the last word of the reason text.
    private void interpretVersion(String reason) {
        if(reason == null || reason.length() == 0){
            return;
        }
        // Trimming first stops trailing spaces from leaving an empty last word, so "expected 3 "
        // still yields 3.
        String[] split = reason.trim().split(" ");
        try {
            this.version = Integer.parseInt( split[split.length -1]);
        } catch (NumberFormatException e) {
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Couldn't parse expected version string from: "+reason);
        }
    }
    
    public int getExpectedVersion(){
        return version;
    }

}
