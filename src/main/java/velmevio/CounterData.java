/*
 * BaseRecord adding a single int count.
 */
package velmevio;

final class CounterData extends BaseRecord {
	int count;
}
