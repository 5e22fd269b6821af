/*
 * Routes each copy to one of 64 drivers chosen by the bit length of the byte count, so sizes in
 * the same power-of-two band share a driver. The table comes from a caller's 64-entry array or
 * from benchmark report rows. With report rows, each row's winner goes into the slot for its size,
 * and empty slots then take the nearest filled slot's driver. copy only computes the slot and
 * delegates, and toString prints the table as runs of slots that share a driver.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.util.List;

import org.zenrovel.membandboost.benchmark.CopyDriverBandwidthTester;
import org.zenrovel.membandboost.benchmark.MemoryBenchmarkReport;

/**
 * 混合内存拷贝驱动
 * 
 * 超快速版本：直接使用测试报告中的赢家数据
 * - 使用 Long.numberOfLeadingZeros() 快速计算位位置
 * - 无排序操作，直接从测试结果选择
 * - O(1)时间复杂度
 */
public final class MixedMemoryCopyDriver implements MemoryCopyDriver {
    private final String name;
    private final MemoryCopyDriver[] drivers;
    
    /**
     * Uses the array as given apart from the length check and a clone; empty slots are not filled
     * here as they are in the report constructor.
     */
    public MixedMemoryCopyDriver(MemoryCopyDriver[] drivers) {
        if (drivers.length != 64) {
            throw new IllegalArgumentException("drivers length must be 64");
        }
        this.drivers = drivers.clone();
        this.name = buildName();
    }
    
    /**
     * 从测试报告行创建混合拷贝驱动
     * 
     * @param rows 测试报告行
     */
    public MixedMemoryCopyDriver(List<MemoryBenchmarkReport.ReportRow<CopyDriverBandwidthTester>> rows) {
        this.drivers = new MemoryCopyDriver[64];
        
        // 按报告数据直接选择赢家
        for (var row : rows) {
            long size = row.size;
            CopyDriverBandwidthTester win = row.winner;
            
            int idx = selectDriver(size);
            
            if (idx >= 0 && idx < 64 && win != null) {
                drivers[idx] = win.getDriver();
            }
        }
        
        // 填充空槽位
        fillNullSlots();
        
        this.name = buildName();
    }
    
    /**
     * 填充空槽位：使用最近的非空槽位
     */
    private void fillNullSlots() {
        if (this.isEmpty()) {
            // 如果整个表都是空的（例如输入数据为空），则填充默认驱动
            MemoryCopyDriver fallback = JavaDefaultCopyDriver.getInstance();

            // 填充所有槽位
            for (int i = 0; i < drivers.length; i++) {
                drivers[i] = fallback;
            }
            return;
        }

        // The search runs over the slots as the rows left them, so a slot filled here does not
        // pass its driver on to the next empty one.
        MemoryCopyDriver[] winners = drivers.clone();
        for (int i = 0; i < drivers.length; i++) {
            if (drivers[i] == null) {
                // 找最近的非空槽位
                drivers[i] = findNearestDriver(winners, i);
            }
        }
    }
    
    /**
     * 查找最近的非空驱动槽位
     */
    private static MemoryCopyDriver findNearestDriver(MemoryCopyDriver[] drivers, int index) {
        // Searches outward one slot at a time, checking left (smaller sizes) before right, so ties
        // go to the lower slot; e.g. with winners only at slots 10 and 14, slot 12 gets slot 10's
        // driver.
        for (int dist = 1; dist < 64; dist++) {
            // 向左找
            int left = index - dist;
            if (left >= 0 && drivers[left] != null) {
                return drivers[left];
            }
            
            // 向右找
            int right = index + dist;
            if (right < 64 && drivers[right] != null) {
                return drivers[right];
            }
        }
        // 如果全是null，返回Java默认驱动
        return JavaDefaultCopyDriver.getInstance();
    }
    
    /**
     * 检查是否所有槽位都为空
     */
    private boolean isEmpty() {
        for (MemoryCopyDriver d : drivers) {
            if (d != null) return false;
        }
        return true;
    }
    
    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        int idx = selectDriver(bytes);
        drivers[idx].copy(src, srcoff, dst, dstoff, bytes);
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    /**
     * O(1)时间复杂度选择驱动
     */
    private int selectDriver(long bytes) {
        // Zero and negative counts use slot 0; a positive count maps to its bit length, 1 to 63.
        // E.g. 1 gives 64-63=1, and 4096 (2^12) gives 64-51=13, as does every count up to 8191, so
        // slot k covers 2^(k-1) to 2^k-1.
        if (bytes <= 0) return 0;
        
        // 计算需要的bit数
        return 64 - Long.numberOfLeadingZeros(bytes);
    }

    private String buildName() {
        return "MixedMSB[" + drivers.length + "]";
    }
    
    /**
     * 生成详细的MAP表
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("=".repeat(80)).append("\n");
        sb.append("MixedMemoryCopyDriver MAP TABLE\n");
        sb.append("=".repeat(80)).append("\n");
        sb.append(String.format("%-20s %-10s %-20s%n", "尺寸范围", "位索引", "驱动"));
        sb.append("-".repeat(80)).append("\n");
        
        MemoryCopyDriver prev = null;
        int startBit = 0;
        
        // Consecutive slots are grouped while they hold the same driver object; the comparison is
        // by reference, so two distinct instances with the same name print as separate ranges.
        for (int i = 0; i < 64; i++) {
            MemoryCopyDriver current = drivers[i];
            
            if (prev == null) {
                prev = current;
                startBit = i;
            } else if (current != prev) {
                // 驱动变化，打印前一段
                printRange(sb, startBit, i - 1, prev);
                
                prev = current;
                startBit = i;
            }
        }
        
        // 打印最后一段
        if (prev != null) {
            printRange(sb, startBit, 63, prev);
        }
        
        sb.append("=".repeat(80));
        
        return sb.toString();
    }
    
    private void printRange(StringBuilder sb, int startBit, int endBit, MemoryCopyDriver driver) {
        // Inverts selectDriver: slot b starts at 2^(b-1) and a run ends at 2^endBit-1, e.g. slots
        // 13-14 print 4096 ~ 16383; a run ending at slot 63 is shown as unbounded.
        long startSize = (startBit == 0) ? 0 : (1L << (startBit - 1));
        long endSize = (endBit == 63) ? Long.MAX_VALUE : ((1L << endBit) - 1);
        
        String startStr = (startBit == 0) ? "0" : MemoryBenchmarkReport.formatSize(startSize);
        String endStr = (endBit == 63) ? "∞" : MemoryBenchmarkReport.formatSize(endSize);
        String range = startStr + " ~ " + endStr;
        
        String bitRange = (startBit == endBit) ? String.valueOf(startBit) : (startBit + "-" + endBit);
        
        sb.append(String.format("%-20s %-10s %-20s%n",
            range,
            bitRange,
            driver != null ? driver.getName() : "null"
        ));
    }
}
