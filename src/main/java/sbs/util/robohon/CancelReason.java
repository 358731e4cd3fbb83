/*
 * Reasons passed to a cancel callback: the device was muted, or any other cause.
 */
package sbs.util.robohon;

public enum CancelReason {
	Muted, Other;
}
