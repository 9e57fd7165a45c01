/*
 * Abstract type that declares no fields, methods or constructors of its own.
 */
package velmevio;

abstract class Record {
}
