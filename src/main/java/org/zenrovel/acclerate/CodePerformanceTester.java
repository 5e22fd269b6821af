package org.zenrovel.acclerate;

public class CodePerformanceTester implements Runnable {
    /**
     * Shared empty-task tester used only by calibrate(). It runs for the default testTime of
     * 5,000,000,000 ns, which is 5 s.
     */
    private static CodePerformanceTester cpft = new CodePerformanceTester("Empty", () -> {
    });

    /**
     * Measures the per-iteration cost of the loop itself (target call, nanoTime, counter) with an
     * empty task. Later runs subtract that cost once per iteration. Each call measures afresh.
     */
    public static void calibrate() {
        EmptyTimeCalibrate = -1;
        cpft.run();
        EmptyTimeCalibrate = cpft.getTimePerRun();
        System.out.println("校准时间：" +  EmptyTimeCalibrate);
    }

    /**
     * -1 means not calibrated, so run() reports raw elapsed time. calibrate()'s own run also sees
     * -1 and is not corrected.
     */
    private static long EmptyTimeCalibrate = -1;
    private String testName;
    private long testTime = 5000000000l;
    private Runnable target;

    private long testTimeUsed = 1000;
    private long runCounter = 1000;

    @Override
    public void run() {
        System.out.println(testName + "测试开始");
        long start = 0, end = 0, counter = 0;
        start = System.nanoTime();
        // do-while makes at least one call, so runCounter is never below 1 after run().
        do {
            target.run();
            end = System.nanoTime();
            counter++;
        } while (end - start < testTime);
// Example: 5,000,000,000 ns elapsed over 100,000,000 runs with a 10 ns calibration gives 5e9 - 10
// * 1e8 = 4,000,000,000 ns. A task no dearer than the empty loop keeps 1 ns, so rates stay positive.
if(EmptyTimeCalibrate<0) 
        testTimeUsed = (end - start);
else testTimeUsed=Math.max(1, (end - start) - EmptyTimeCalibrate * counter);
        runCounter = counter;
        print();

    }

    public CodePerformanceTester(String testName, Runnable target) {
        this.testName = testName;
        this.target = target;
    }

    public CodePerformanceTester(String testName, Runnable target, long testTime) {
        this.testName = testName;
        this.target = target;
        this.testTime = testTime;
    }

    public long getTestTime() {
        return testTime;
    }

    public void setTestTime(long testTime) {
        this.testTime = testTime;
    }

    public long getTestTimeUsed() {
        return testTimeUsed;
    }

    public long getRunCounter() {
        return runCounter;
    }
    public long getTimePerRun(){
        // Integer division truncates, so sub-nanosecond averages read as 0.
        return testTimeUsed/runCounter;
    }
    public long getRunSpeedPerSecond(){
        // Example: 1,000 runs in 2,000,000 ns gives 1000 * 1e9 / 2e6 = 500,000 per second.
        return runCounter*1000000000l/testTimeUsed;
    }

    public String getTestName() {
        return testName;
    }

    public Runnable getTarget() {
        return target;
    }

    public void print() {
        System.out.println("平均耗时：" + getTimePerRun() + "ns,平均每秒执行速度" + getRunSpeedPerSecond()/1000000d + "M/s");
    }
}
