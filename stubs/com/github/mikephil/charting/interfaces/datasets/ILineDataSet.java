// Stand-in for MPAndroidChart's interfaces.datasets.ILineDataSet (JitPack only, not served).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet { }
