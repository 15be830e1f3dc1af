/*
 * Groups the fragments of one IPv4 datagram with its creation time in milliseconds.
 * FragmentOffsetComparator orders the fragments by offset so they can be joined in sequence.
 */
package netcodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Fragments of one IP datagram, collected until all have arrived. */
public class FragmentBuffer {
    public int fragmentSize;
    public int fragmentCount;
    public List<IpFragment> fragmentList = new ArrayList<>();
    public long createTime = System.currentTimeMillis();

    public static class FragmentOffsetComparator implements Comparator<IpFragment> {
        @Override
        public int compare(IpFragment a, IpFragment b) {
            return Integer.compare(a.offset, b.offset);
        }
    }
}
