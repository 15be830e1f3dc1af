/*
 * Declares an empty abstract class with no fields or methods.
 */
package cn.callebex.n2ping.UI.Activity;

public abstract class AbstractBaseActivity {
}
