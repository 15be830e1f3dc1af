package cn.callebex.n2ping.UI.View;

public interface  NumberScrollTextView$EndListener{
    }
