/*
 * Pairs an array of GroupData entries with a short count.
 */
package velmevio;

final class ActionSet {
	GroupData[] actions;
	short actionCount;
}
