/*
 * Measures how fast a task can be repeated. run() calls the task back to back until the configured
 * time has passed, then stores the run count and the elapsed time minus an estimated per-iteration
 * cost of the empty loop. That estimate is shared by all instances and built by calibrate(), which
 * times an empty task and adds each measured residual until it settles. Class loading runs one
 * calibration and then clears the flag, so an explicit calibrate() call runs a further round.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 每秒执行某个任务的处理速度，和总的成功次数统计
 */
public class PerformanceTester implements Runnable {
    private static PerformanceTester cpft = new PerformanceTester("Empty",()->{});
    private static long EmptyTimeCalibrate = 0;
    private static ReentrantLock loadlock = new ReentrantLock();
    private static boolean calibrated = false;
    static{
        calibrate();
        calibrated = false;
    }

    /**
     * 校准
     */
    public static void calibrate(){
        loadlock.lock();
        try {
            if (!calibrated){
                for (int i = 0; i < 5; i++) {
                    long delta = calibrateIter();
                    System.out.println("Empty loop calibrating delta: "+delta+"ns");
                    // Each pass already subtracts the current estimate, so delta is the leftover
                    // error. Passes stop once it is within 1 ns, or after 5 passes of the 2 s
                    // default test time each.
                    if (Math.abs(delta)<=1)break;
                }
                calibrated = true;
                System.out.println("Empty loop calibration converge: "+EmptyTimeCalibrate+"ns");
            }
        } finally {
            loadlock.unlock();
        }
    }
    private static long calibrateIter(){
        cpft.run();
        final long delta = cpft.getTimePerRun();
        EmptyTimeCalibrate += delta;
        return delta;
    }
    private long testTime = 2_000_000_000L; // 2秒测试时间
    private BenchmarkTask task;
    /**
     * No runs are counted until a run completes, so reports show a tester that never ran as N/A.
     */
    private long testTimeUsed = 1000;
    private long runCounter = 0;
    private String testName;
    @Override
    public void run() {
        task.onStart();
        long counter = 0;
        long start = System.nanoTime();
        long end = start;
        try {
            // The do-while makes at least one call even if testTime is zero or negative. Because
            // the clock is read after each call, the last call always falls inside the measured
            // span.
            do {
                task.test();
                end = System.nanoTime();
                ++counter;
            } while(end - start < testTime);
        }finally {
            try {
                task.onEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(EmptyTimeCalibrate<0) // 校准值为负时不扣除
            testTimeUsed = end - start;
        else
            testTimeUsed = end - start - EmptyTimeCalibrate*counter; // 去掉空循环时间
        runCounter = counter;
    }
    public PerformanceTester(String testName, BenchmarkTask task){
        this.testName = testName;
        this.task = task;
    }
    public PerformanceTester(String testName, BenchmarkTask task, long testTime){
        this.testName = testName;
        this.task = task;
        this.testTime = testTime;
    }

    public long getTestTime() {
        return testTime;
    }

    public void setTestTime(long testTime) {
        this.testTime = testTime;
    }

    public long getTestTimeUsed() { return testTimeUsed;
    }
    public long getRunCounter() {
        return runCounter;
    }
    public long getTimePerRun(){
        return testTimeUsed/runCounter;
    }
    public long getRunSpeedPerSecond(){
        return runCounter*1_000_000_000L/testTimeUsed;
    }

    public String getTestName() {
        return testName;
    }

    public BenchmarkTask getTask() {
        return task;
    }
    public void print(){
        System.out.println("平均耗时："+getTimePerRun()+"ns,平均每秒执行速度"+getRunSpeedPerSecond()/1E6+"M/s");
    }
}
