package app.target;

/**
 * What a Command acts on.
 */
public interface CommandTarget {
}
