/*
 * Record carrying an opcode, an argument count with its int array, and a text string.
 */
package velmevio;

final class NamedRecord extends Record {
    int opcode;
    int argCount;
    int[] args;
    String text;
}
