/*
 * Abstract command carrying a fixed code and level, applied to a CommandTarget by each subclass.
 */
package app.base;

import app.target.CommandTarget;

public abstract class Command {

	public final int code;
	public final int level;

	public Command(int code, int level) {
		this.code = code;
		this.level = level;
	}

	public abstract void apply(CommandTarget view);

}
