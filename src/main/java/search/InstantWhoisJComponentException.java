/*
 * Unchecked exception type with only the default constructor, caught by the instant-whois panel
 * methods.
 */
package search;

public class InstantWhoisJComponentException extends RuntimeException {}
