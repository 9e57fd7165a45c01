/*
 * A BaseRecord subtype that adds an int savedAttribute and a byte maxValue.
 */
package velmevio;

final class ByteRange extends BaseRecord {
   int savedAttribute;
   byte maxValue;
}
