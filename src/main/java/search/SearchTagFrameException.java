/*
 * Unchecked exception type with only the default constructor, caught throughout the top-tags
 * window.
 */
package search;

public class SearchTagFrameException extends RuntimeException {}
