/*
 * Stand-in for the Answers analytics SDK's LoginEvent, which is not served.
 */
package com.crashlytics.android.answers;

/**
 * A sign-in event.
 */
public class LoginEvent extends AnswersEvent<LoginEvent> {
}
