/*
 * Holds one shared constant, the key for the feedback form.
 */
package jp.co.obnevel.commons;

public class C {

	public static final String FEEDBACK_FORMKEY = "YOUR_FEEDBACK_FORM_KEY";
	
}
