/*
 * Lists the three journal modes that a caller can choose between.
 */
package unnamed;

public enum JournalMode {
  AUTOMATIC,
  TRUNCATE,
  WRITE_AHEAD_LOGGING
}
