package okio


internal val HEX_DIGITS = ByteString.encodeUtf8("0123456789abcdef")

/**
 * A preceding '\r' shortens the result by one and skips one more byte. For "ab\r\n" with byteCount
 * 3 that gives length 2 and skip 2. The byteCount > 0 guard keeps getByte from being called with -1.
 */
internal fun readLine(source: Buffer, byteCount: Long) = when {
    byteCount > 0 && source.getByte(byteCount - 1) == '\r'.toByte() -> { // CR LF.
        val result = source.readUtf8(byteCount - 1)
        source.skip(2L)
        result
    }
    else -> source.readUtf8(byteCount).also {
        source.skip(1L)
    }
}

internal fun Buffer.select(options: Options, selectTruncated: Boolean = false): Int {
    // An empty buffer can match nothing.
    val head = this.head ?: return if (selectTruncated) -2 else -1

    var currentSegment: Segment? = head
    var data = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var triePos = 0
    var result = -1

    navigateTrie@ while (true) {
        val scanOrSelect = trie[triePos++]

        val nextStep = trie[triePos++]
        // -1 means no option ends at this node. Otherwise the prefix read so far is itself an
        // option and becomes the fallback result.
        if (nextStep != -1) result = nextStep

        // The buffer is exhausted
        if (currentSegment == null) break@navigateTrie

        val matchStep: Int
        if (scanOrSelect < 0) {
            // Scan through the segment, looking for the prefix
            val scanByteCount = -1 * scanOrSelect
            val trieLimit = triePos + scanByteCount
            scan@ while (true) {
                // Mask to 0..255 so signed bytes compare equal to the trie's int values.
                val c = data[pos++].toInt() and 0xff
                if (c != trie[triePos++]) return result // Mismatch, done
                val scanComplete = triePos == trieLimit

                // Fast forward through the segments
                if (pos == limit) {
                    val nextSegment = currentSegment!!.next!!
                    currentSegment = nextSegment
                    pos = nextSegment.pos
                    data = nextSegment.data
                    limit = nextSegment.limit

                    // Following next back to head means every segment has been consumed.
                    if (nextSegment === head) {
                        // We are done with this buffer
                        if (!scanComplete) break@navigateTrie
                        currentSegment = null
                    }
                }

                if (scanComplete) {
                    matchStep = trie[triePos]
                    break@scan
                }
            }
        } else {
            // Compare the byte
            val c = data[pos++].toInt() and 0xff
            // A select node lists scanOrSelect bytes, followed by the same number of steps.
            val selectLimit = triePos + scanOrSelect
            selectC@ while (true) {
                if (triePos == selectLimit) return result // It failed to match, done
                if (c == trie[triePos]) {
                    matchStep = trie[triePos + scanOrSelect]
                    break@selectC
                }
                triePos++
            }

            // Fast forward through the segments
            if (pos == limit) {
                val nextSegment = currentSegment.next!!
                currentSegment = nextSegment
                pos = nextSegment.pos
                data = nextSegment.data
                limit = nextSegment.limit

                if (nextSegment === head) {
                    // We are done with this buffer
                    currentSegment = null
                }
            }
        }

        // A non-negative step is a matching option, a negative one the next trie node
        if (matchStep >= 0) return matchStep
        // A negative step holds the negated trie position of the next node.
        triePos = -matchStep
    }

    // With selectTruncated, reaching the end of the buffer gives -2, since more bytes could change
    // the match.
    return if (selectTruncated) -2 else result
}
