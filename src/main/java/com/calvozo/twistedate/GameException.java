/*
 * Checked exception that carries an optional detail message and adds nothing of its own.
 */
package com.calvozo.twistedate;

public class GameException extends Exception {

	public GameException() {
		super();
	}

	public GameException(String string) {
		super(string);
	}

}
