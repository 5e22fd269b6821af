/*
 * Native side of the FFM drivers: the exports that WindowsX64DriverLoader and
 * UniverseFastestCopyDriverLoader bind. Builds with gcc on x86-64 and on arm64; an x86
 * instruction has the nearest arm64 equivalent beside it.
 */
#include <stdint.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))
#define LINE 64

#if defined(__x86_64__) || defined(__i386__)
#define X86 1
#define TARGET(isa) __attribute__((target(isa)))
#else
#define TARGET(isa)
#endif

/* unaligned vectors of 32 and 16 bytes */
typedef uint8_t v32 __attribute__((vector_size(32), aligned(1), may_alias));
typedef uint8_t v16 __attribute__((vector_size(16), aligned(1), may_alias));

/* ==================== copy: f(src, src_off, dst, dst_off, len) ==================== */

EXPORT void memcpy_export(uint8_t *src, int64_t src_off, uint8_t *dst, int64_t dst_off, int64_t len)
{
    memcpy(dst + dst_off, src + src_off, (size_t) len);
}

EXPORT void memcpy_export1(uint8_t *src, int64_t src_off, uint8_t *dst, int64_t dst_off, int64_t len)
{
    memcpy(dst + dst_off, src + src_off, (size_t) len);
}

/* whole vectors of the given type, then a byte tail shorter than one vector */
#define VECTOR_COPY_EXPORT(attr, name, vector) \
    EXPORT attr void name(uint8_t *src, int64_t src_off, uint8_t *dst, int64_t dst_off, int64_t len) \
    { \
        uint8_t *s = src + src_off, *d = dst + dst_off; \
        int64_t i = 0; \
        for (; i + (int64_t) sizeof(vector) <= len; i += sizeof(vector)) { \
            *(vector *) (d + i) = *(const vector *) (s + i); \
        } \
        for (; i < len; i++) { \
            d[i] = s[i]; \
        } \
    }

VECTOR_COPY_EXPORT(TARGET("avx"), memcpy_export2, v32)
VECTOR_COPY_EXPORT(TARGET("sse2"), memcpy_export3, v16)

/* ==================== prefetch and evict: f(addr, off, len), op on each cache line p ==================== */

#define PER_LINE_EXPORT(attr, name, op) \
    EXPORT attr void name(uint8_t *addr, int64_t off, int64_t len) \
    { \
        for (int64_t i = 0; i < len; i += LINE) { \
            uint8_t *p = addr + off + i; \
            op; \
        } \
    }

PER_LINE_EXPORT(, prefetch_t0_export, __builtin_prefetch(p, 0, 3))
PER_LINE_EXPORT(, prefetch_t1_export, __builtin_prefetch(p, 0, 2))
PER_LINE_EXPORT(, prefetch_t2_export, __builtin_prefetch(p, 0, 1))
PER_LINE_EXPORT(, prefetch_nta_export, __builtin_prefetch(p, 0, 0))

#ifdef X86
PER_LINE_EXPORT(, clflush_export, __builtin_ia32_clflush(p))
PER_LINE_EXPORT(TARGET("clflushopt"), clflushopt_export, __builtin_ia32_clflushopt(p))
/* CLDEMOTE is a hint that older cores run as a no-op */
PER_LINE_EXPORT(TARGET("cldemote"), cldemote_export, __builtin_ia32_cldemote(p))
#else
PER_LINE_EXPORT(, clflush_export, __asm__ volatile("dc civac, %0" : : "r"(p) : "memory"))
PER_LINE_EXPORT(, clflushopt_export, __asm__ volatile("dc civac, %0" : : "r"(p) : "memory"))
/* cleans the line to memory and keeps it */
PER_LINE_EXPORT(, cldemote_export, __asm__ volatile("dc cvac, %0" : : "r"(p) : "memory"))
#endif

EXPORT void sfence_export(void)
{
#ifdef X86
    __builtin_ia32_sfence();
#else
    __asm__ volatile("dmb ishst" : : : "memory");
#endif
}
