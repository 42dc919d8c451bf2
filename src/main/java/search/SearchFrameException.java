/*
 * Unchecked exception type with only the default constructor and no added state.
 */
package search;

public class SearchFrameException extends RuntimeException {}
