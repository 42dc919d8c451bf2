/*
 * Unchecked exception type with only the default constructor, caught throughout the shadow border.
 */
package search;

public class ShadowBorderException extends RuntimeException {}
