package org.zenrovel.acclerate;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bump allocator that hands out slices of one block at a time. Each block comes from an automatic
 * arena, so older blocks stay alive while their slices are reachable.
 */
public class BufferedArena implements Arena {
    private long blockSize=1024l*1024l;
    private AtomicLong offset=new AtomicLong();
    private MemorySegment buffer;
    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
        buffer=Arena.ofAuto().allocate(blockSize);
        offset.set(0);
    }

    public BufferedArena(long blockSize)
    {
        this.blockSize=blockSize;
        buffer=Arena.ofAuto().allocate(blockSize);
        offset.set(0);
    }
    /**
     * No block is allocated here. The first allocate call creates one of the default 1 MiB size.
     */
    public BufferedArena()
    {

    }


    @Override
    public MemorySegment allocate(long byteSize, long byteAlignment) {
        // A request larger than one block could never fit, even in a fresh block.
        if(byteSize>blockSize)
        {
            throw new IndexOutOfBoundsException("byteSize can't large than buffer block");
        }
        // start a fresh block when none exists yet or the current one is too full
        if(buffer==null||buffer.byteSize()-offset.get()-padding(byteAlignment)<byteSize)
        {
            buffer=Arena.ofAuto().allocate(blockSize,byteAlignment);
            offset.set(0);
        }
        // Slices start at the running offset, moved up to the next byteAlignment boundary. With a
        // 1 MiB block, a 600 KiB request leaves 424 KiB, so a following 500 KiB request starts a
        // new block.
        long padding=padding(byteAlignment);
        return buffer.asSlice(offset.getAndAdd(padding+byteSize)+padding,byteSize);
    }

    /**
     * Bytes from the running offset to the next address that is a multiple of byteAlignment.
     */
    private long padding(long byteAlignment)
    {
        return -(buffer.address()+offset.get())&(byteAlignment-1);
    }

    @Override
    public MemorySegment.Scope scope() {
        return Arena.ofAuto().scope();
    }

    /**
     * Automatic arenas cannot be closed: dropping the current block leaves every block to the
     * garbage collector, which frees it once its slices are unreachable.
     */
    @Override
    public void close() {
        buffer=null;
    }

    public static BufferedArena ofBuffered()
    {
        return new BufferedArena();
    }
}
