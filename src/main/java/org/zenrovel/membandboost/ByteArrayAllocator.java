package org.zenrovel.membandboost;

import java.nio.ByteBuffer;

import org.zenrovel.acclerate.FastLib;

// hands out ByteBuffer slices of shared byte array blocks
class ByteArrayAllocator {
    private boolean uninit;
    private SegmentWrap wrap;
    private int pos = 0;
    private int blockSize;

    public ByteArrayAllocator(int blocksize) {
        this(blocksize, false);
    }
    public boolean isUninit(){
        return uninit;
    }
public int getBlockSize(){
return blockSize;
}
    /**
     * With uninit true, blocks come from FastLib's uninitialized allocation, so a new slice may
     * hold leftover bytes.
     */
    public ByteArrayAllocator(int blocksize, boolean uninit) {
        this.uninit = uninit;
        blockSize = blocksize;
        allocateNew(blocksize);
    }

    private void allocateNew(int size) {
        byte[] segment = allocate0(size);
        wrap = new SegmentWrap(segment);
        pos = 0;
    }

    private byte[] allocate0(int length) {
        if (uninit) {
            return FastLib.allocateUninitializedByteArray(length);
        } else return new byte[length];
    }

    /**
     * Bump allocation. If the request does not fit, a fresh block replaces the current one and the
     * unused tail of the old block is abandoned. Example: blockSize 1024, pos 1000, request 100
     * gives a new block, returns 0 and sets pos to 100.
     */
    private int allocatePos(int byteSize) {
        int opos = pos;
        int newpos = opos + byteSize;
        if (newpos > blockSize) {
            allocateNew(blockSize);
            opos = pos;
            newpos = opos + byteSize;
        }
        pos = newpos;
        return opos;

    }

    public ByteBuffer allocateByteBuffer(int cap) {
        // A request larger than blockSize gets its own array and leaves the current block
        // untouched.
        if (cap > blockSize) {
            return ByteBuffer.wrap(allocate0(cap));
        }
        int pos = allocatePos(cap);
        return wrap.slice(pos, cap);
    }

    private class SegmentWrap {
        private byte[] segment;

        public SegmentWrap(byte[] segment) {
            this.segment = segment;
        }

        public ByteBuffer slice(int pos, int cap) {
            // The buffer has position 0 and capacity cap, at arrayOffset pos, so flip and clear
            // stay inside the slice. array() exposes the whole shared block, not just this slice.
            return ByteBuffer.wrap(segment, pos, cap).slice();
        }


    }
}
