package app.core;

/**
 * Process-wide flags.
 */
public class AppFlags {

    // Whether a feedback report is pending; the feedback dialog's report clears it.
    public static volatile boolean feedbackPending;
}
