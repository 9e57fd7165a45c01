/*
 * BaseRecord holding a start and end short value pair.
 */
package velmevio;

final class PairData extends BaseRecord {

    short start;
    short end;
}
