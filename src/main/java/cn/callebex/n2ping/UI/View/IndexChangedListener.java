/*
 * Declares a callback that receives a new integer index.
 */
package cn.callebex.n2ping.UI.View;

public interface IndexChangedListener  {
    public void onIndexChanged(int index);
}
