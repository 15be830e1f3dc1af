/*
 * Plain holder for one fragment's offset, length and bytes, ordered by FragmentBuffer's
 * comparator.
 */
package netcodec;

/** One received IP fragment: its place in the reassembled packet and its bytes. */
public class IpFragment {
    public int offset;
    public int length;
    public byte[] data;
}
