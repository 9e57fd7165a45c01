/*
 * Holder for one String label, which stays null until assigned.
 */
package velmevio;

final class Caption {
    String label;
}
