/*
 * Stand-in for the Answers analytics SDK's SignUpEvent, which is not served.
 */
package com.crashlytics.android.answers;

/**
 * A sign-up event.
 */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {
}
