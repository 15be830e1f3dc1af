/*
 * Declares an empty abstract base type with no members or behavior.
 */
package cn.callebex.n2ping.UI.Fragment;

public abstract class FragmentBase {
}
