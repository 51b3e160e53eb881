/*
 * Consent states; only Granted and NotRequired let the tracker record events.
 */
package tracker;

public enum ConsentState {
  Unknown,
  Denied,
  Granted,
  NotRequired,
}
