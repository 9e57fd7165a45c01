package velmevio;

final class ByteRange extends BaseRecord {
   byte minValue;
   byte maxValue;
}
