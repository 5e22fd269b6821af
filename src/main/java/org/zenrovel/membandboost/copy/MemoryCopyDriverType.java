/*
 * Assigns each copy driver kind a distinct int code from 0 to 6; interface fields are implicitly
 * static and final.
 */
package org.zenrovel.membandboost.copy;

/**
 * 内存拷贝驱动类型标识
 */
public interface MemoryCopyDriverType {
    int WINDOWS_X64        = 0;
    int UNIVERSE_FASTEST   = 1;
    int JAVA_VECTOR        = 2;
    int JAVA_LONG          = 3;
    int JAVA_DEFAULT       = 4;
    int SYSTEM_ARRAYCOPY   = 5;
    int JAVA_UNSAFE        = 6;
}
