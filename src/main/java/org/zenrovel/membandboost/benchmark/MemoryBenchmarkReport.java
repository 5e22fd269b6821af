/*
 * Turns a flat list of bandwidth testers into a table with one row per requested size and one
 * column per test name. It picks the highest-bandwidth tester in each row and counts wins per
 * name. The constructor derives column names, then rows, then win counts, and each step reads the
 * one before it. toString renders an aligned text table followed by a win summary, and toCSV emits
 * the same data as comma-separated values. Both print N/A for a tester that is absent or recorded
 * no runs. formatSize is shared with SimulationApplication for readable byte counts.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MemoryBenchmarkReport<T extends BandwidthTester> {

    /**
     * 单行数据表示
     */
    public static class ReportRow<T extends BandwidthTester> {
        public final long size;                    // 数据大小
        public final Map<String, T> results;        // 每个算法的结果
        public final T winner;                      // 优胜者
        public final String winnerName;              // 优胜者名称

        /**
         * winner must be null or one of the values in results, because toString places the star by
         * reference comparison.
         */
        public ReportRow(long size, Map<String, T> results, T winner) {
            this.size = size;
            this.results = results;
            this.winner = winner;
            this.winnerName = winner != null ? winner.getTestName() : "N/A";
        }
    }

    private final String title;
    private final List<ReportRow<T>> rows;          // 所有行数据
    private final List<String> operationNames;      // 算法名称列表（列顺序）
    private final Map<String, Integer> winCount;    // 优胜次数统计

    /**
     * 构造报告
     * @param results 所有测试结果
     * @param sizes 所有数据大小
     * @param title 报告标题
     */
    public MemoryBenchmarkReport(List<T> results, List<Long> sizes, String title) {
        // Order matters: computeWinCount reads both operationNames and rows, so it must run last.
        this.title = title;
        this.operationNames = extractOperationNames(results);
        this.rows = buildRows(results, sizes);
        this.winCount = computeWinCount();
    }

    /**
     * 获取所有行的数据
     */
    public List<ReportRow<T>> getRows() {
        return rows;
    }

    /**
     * 获取算法名称列表
     */
    public List<String> getOperationNames() {
        return operationNames;
    }

    /**
     * 获取优胜次数统计
     */
    public Map<String, Integer> getWinCount() {
        return winCount;
    }

    /**
     * 获取某个大小的优胜者
     */
    public T getWinnerForSize(long size) {
        // Linear scan. It returns null when the size is not one of the report's sizes or when no
        // tester with runs exists for it.
        for (ReportRow<T> row : rows) {
            if (row.size == size) {
                return row.winner;
            }
        }
        return null;
    }

    /**
     * 获取某个大小的所有结果
     */
    public Map<String, T> getResultsForSize(long size) {
        for (ReportRow<T> row : rows) {
            if (row.size == size) {
                return row.results;
            }
        }
        // An unknown size gives a new empty map rather than null.
        return new HashMap<>();
    }

    /**
     * 生成文本报告 - 优化对齐
     */
    @Override
    public String toString() {
        final int width = 180;  // 固定报告宽度
        StringBuilder sb = new StringBuilder();

        sb.append("\n").append("=".repeat(width)).append("\n");
        sb.append(title).append("\n");
        sb.append("=".repeat(width)).append("\n");

        // 表头
        sb.append(String.format("%-15s", "Size"));
        for (String op : operationNames) {
            sb.append(String.format(" | %-25s", op));
        }
        sb.append(String.format(" | %-15s%n", "🏆 Winner"));
        sb.append("-".repeat(width)).append("\n");

        // 数据行
        for (ReportRow<T> row : rows) {
            sb.append(String.format("%-15s", formatSize(row.size)));

            for (String op : operationNames) {
                T result = row.results.get(op);
                if (result != null && result.getRunCounter() > 0) {
                    // Example cell: a bandwidth of 1536 B/s at 12 ns per run reads "1.5 KB/s
                    // 12ns", and the row's winner gets a trailing star. The cast to long drops any
                    // fractional bytes.
                    String display = formatSize((long)result.getBandwidthBytes()) + "/s " + result.getTimePerRun()+"ns";
                    boolean isWinner = row.winner != null && row.winner == result;
                    sb.append(String.format(" | %-25s",
                            isWinner ? display + " ⭐" : display));
                } else {
                    sb.append(String.format(" | %-25s", "N/A"));
                }
            }

            sb.append(String.format(" | %-15s", row.winnerName));
            sb.append("\n");
        }

        sb.append("=".repeat(width)).append("\n");

        // 优胜统计
        sb.append("\n📊 优胜者统计:\n");
        sb.append("-".repeat(60)).append("\n");

        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(winCount.entrySet());
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        int total = sorted.stream().mapToInt(Map.Entry::getValue).sum();
        for (Map.Entry<String, Integer> entry : sorted) {
            // Names with zero wins are skipped. When no row has a winner every count is zero, so
            // nothing is printed and the percentage is never divided by a total of 0.
            if (entry.getValue() > 0) {
                sb.append(String.format("  %-30s %2d 次 (%.1f%%)%n",
                        entry.getKey(), entry.getValue(),
                        100.0 * entry.getValue() / total));
            }
        }

        sb.append("-".repeat(60)).append("\n");

        return sb.toString();
    }

    /**
     * 生成 CSV 格式
     */
    public String toCSV() {
        StringBuilder csv = new StringBuilder();

        // 表头
        csv.append("Size (Bytes),");
        for (String op : operationNames) {
            // Each name gets two columns, bandwidth then time per run, so the row loop must append
            // values in the same order.
            csv.append(op).append(" (B/s),");
            csv.append(op).append(" (ns),");
        }
        csv.append("Winner\n");

        // 数据行
        for (ReportRow<T> row : rows) {
            csv.append(row.size).append(",");

            for (String op : operationNames) {
                T result = row.results.get(op);
                if (result != null && result.getRunCounter() > 0) {
                    csv.append(String.format("%.2f", result.getBandwidthBytes())).append(",");
                    csv.append(result.getTimePerRun()).append(",");
                } else {
                    csv.append("N/A,").append("N/A,");
                }
            }

            csv.append(row.winnerName).append("\n");
        }

        return csv.toString();
    }

    /**
     * 构建所有行数据
     */
    private List<ReportRow<T>> buildRows(List<T> results, List<Long> sizes) {
        // 按 size 分组
        Map<Long, Map<String, T>> grouped = results.stream()
                .collect(Collectors.groupingBy(
                        BandwidthTester::getSizeBytes,
                        Collectors.toMap(
                                T::getTestName,
                                r -> r,
                                (a, b) -> a
                        )
                ));

        // Rows follow the order of sizes, not of results. A size with no results gets an empty map
        // and a null winner, and results whose size is not listed are dropped. Within one size, a
        // second tester with the same name is discarded because the merge function keeps the
        // first.
        List<ReportRow<T>> rows = new ArrayList<>();
        for (long size : sizes) {
            Map<String, T> map = grouped.getOrDefault(size, new HashMap<>());
            T winner = findWinner(map);
            rows.add(new ReportRow<>(size, map, winner));
        }

        return rows;
    }

    /**
     * 找出优胜者
     */
    private T findWinner(Map<String, T> map) {
        T winner = null;
        // Starting below zero lets a zero bandwidth still win. The strict > keeps the first of
        // equal values in the map's iteration order.
        double max = -1;

        for (T t : map.values()) {
            if (t.getRunCounter() > 0 && t.getBandwidthBytes() > max) {
                max = t.getBandwidthBytes();
                winner = t;
            }
        }

        return winner;
    }

    /**
     * 提取算法名称
     */
    private List<String> extractOperationNames(List<T> results) {
        // distinct keeps the first appearance of each name, so columns follow the order in which
        // testers appear in the list.
        return results.stream()
                .map(T::getTestName)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 统计优胜次数
     */
    private Map<String, Integer> computeWinCount() {
        Map<String, Integer> counts = new HashMap<>();

        // Seeding every name with zero keeps names that never win in the map.
        for (String op : operationNames) {
            counts.put(op, 0);
        }

        for (ReportRow<T> row : rows) {
            if (row.winner != null) {
                counts.merge(row.winner.getTestName(), 1, Integer::sum);
            }
        }

        return counts;
    }

    // ==================== 工具方法 ====================

    /**
     * 格式化字节大小
     */
    public static String formatSize(long bytes) {
        // Thresholds are powers of 1024. The last one needs 1024L because 1024^4 overflows int.
        // Example: 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        if (bytes < 1024L * 1024 * 1024 * 1024) return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        return String.format("%.1f TB", bytes / (1024.0 * 1024 * 1024 * 1024));
    }
}
