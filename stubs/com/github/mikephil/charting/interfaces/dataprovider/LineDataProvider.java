// Stand-in for MPAndroidChart's interfaces.dataprovider.LineDataProvider (JitPack only, not served).
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider { }
