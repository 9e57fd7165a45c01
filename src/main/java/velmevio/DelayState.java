/*
 * BaseRecord subtype carrying one short field, stepX, and nothing else.
 */
package velmevio;

final class DelayState extends BaseRecord {
    short stepX;
}
