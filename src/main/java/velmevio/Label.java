/*
 * Holder for a single String text field, null until assigned.
 */
package velmevio;

final class Label {
    String text;
}
