package netcodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Fragments of one IP datagram, collected until all have arrived. */
public class FragmentBuffer {
    public int fragmentSize;
    public int fragmentCount;
    public List<Fragment2> fragmentList = new ArrayList<>();
    public long createTime = System.currentTimeMillis();

    public static class FragmentOffsetComparator implements Comparator<Fragment2> {
        @Override
        public int compare(Fragment2 a, Fragment2 b) {
            return Integer.compare(a.offset, b.offset);
        }
    }
}
