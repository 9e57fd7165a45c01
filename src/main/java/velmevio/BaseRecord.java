/*
 * Empty abstract parent that ActorAttributes and ActorStats both extend.
 */
package velmevio;

abstract class BaseRecord {
}
