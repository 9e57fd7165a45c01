/*
 * BaseRecord with kind, angle, radius divisor, angle step, decay and a centre point.
 */
package velmevio;

final class MonsterData extends BaseRecord {

    byte kind;
    byte angle;
    byte radiusDivisor;
    byte angleStep;
    byte decay;
    int centerX;
    int centerY;
}
