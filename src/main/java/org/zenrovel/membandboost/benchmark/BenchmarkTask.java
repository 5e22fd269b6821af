/*
 * A unit of benchmark work: test is the measured operation, and the default hooks do nothing
 * unless overridden.
 */
package org.zenrovel.membandboost.benchmark;

@FunctionalInterface
public interface BenchmarkTask
{
    void test();

    /**
     * 测试开始时会调用，子类可重写以执行初始化工作
     */
    default void onStart()
    {
    }

    /**
     * 测试结束时会调用，子类可重写以执行清理工作。
     */
    default void onEnd()
    {
    }
}
