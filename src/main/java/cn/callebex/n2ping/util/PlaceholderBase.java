/*
 * Declares an empty abstract class that has no fields or methods.
 */
package cn.callebex.n2ping.util;

public abstract class PlaceholderBase {
}
