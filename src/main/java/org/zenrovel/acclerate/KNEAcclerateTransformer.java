/*
 * Rewrites method and constructor bodies of a fixed set of classes as they are loaded or
 * retransformed. Each class's bytes are parsed with Javassist and looked up by dotted name in a
 * map of per-class rewriters, and the rewritten bytecode is returned. Classes with no entry yield
 * null, which leaves them unchanged. The map is filled once in the constructor and also answers
 * needRetransform for classes loaded before the agent.
 */
package org.zenrovel.acclerate;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

public class KNEAcclerateTransformer implements ClassFileTransformer {

    /**
     * Keyed by dotted binary class name, the same form that Class.getName and CtClass.getName
     * return.
     */
    private Map<String, APITransformer> apiTransformMap = new HashMap<>();
    private ClassPool cpl = ClassPool.getDefault();

    public KNEAcclerateTransformer() {
        apiTransformMap.put("jdk.internal.misc.Unsafe", new APITransformer() {
            @Override
            public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
                // Every overload named copyMemoryChecks gets an empty body, so copyMemory's
                // argument checks no longer run.
                CtMethod[] ctm=ctc.getDeclaredMethods("copyMemoryChecks");
                for(int i=0;i<ctm.length;i++) {
                    ctm[i].setBody("{}");
                }
                CtMethod met=ctc.getDeclaredMethod("copyMemory",new CtClass[]{cpl.get("java.lang.Object"),CtClass.longType,
                        cpl.get("java.lang.Object"),CtClass.longType,CtClass.longType});
                // Zero-length copies return early; otherwise FastLib does the copy, and if that
                // class cannot be resolved from the rewritten class the native copyMemory0 runs
                // instead.
                met.setBody(" { if ($5 == 0) {\r\n"
                        + "            return;\r\n"
                        + "        }\r\n" +
                                "try{\r\n" +
                                "        org.zenrovel.acclerate.FastLib.copyMemory($1, $2, $3, $4, $5);}"+
                                 "catch(java.lang.NoClassDefFoundError err){"+
                                 "copyMemory0($1, $2, $3, $4, $5);}}");
            }
        });
        apiTransformMap.put("java.nio.HeapByteBuffer", new APITransformer() {
            @Override
            public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
                // The (int, int, MemorySegment) constructor is rebuilt to allocate a byte array of
                // the first argument's length and set address to ARRAY_BASE_OFFSET.
                CtConstructor cons=ctc.getDeclaredConstructor(new CtClass[]{CtClass.intType,CtClass.intType,cpl.get("java.lang.foreign.MemorySegment")});
                cons.setBody("{ super(-1, 0, $2, $1, new byte[$1], 0, $3);\r\n"
                        + "        this.address = ARRAY_BASE_OFFSET;}");
            }
        });
        apiTransformMap.put("org.zenrovel.cloud.network.ByteBufferAllocator", new APITransformer() {
            @Override
            public void transformAPI(CtClass ctc,ClassLoader loader) throws CannotCompileException, NotFoundException {
                // allocateHeap(int) is rewritten to wrap an array from
                // Unsafe.allocateUninitializedArray, which skips zero-filling.
                CtMethod alc=ctc.getDeclaredMethod("allocateHeap",new CtClass[]{CtClass.intType});
                alc.setBody("{return java.nio.ByteBuffer.wrap((byte[])jdk.internal.misc.Unsafe.getUnsafe().allocateUninitializedArray(byte.class,$1));}");
            }
        });
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            // A null className throws here and falls to the outer catch, which prints the trace
            // and returns null.
            String name = className.replace('/', '.');
            AtomicBoolean transformed = new AtomicBoolean();
            byte[] ret = null;
            // The incoming bytes go first on the pool's class path, so getCtClass reads exactly
            // this version of the class. They leave it again once the class is done.
            ClassPath bytes = cpl.insertClassPath(new ByteArrayClassPath(name, classfileBuffer));
            CtClass ctc = null;
            try {
                ctc = cpl.getCtClass(name);
                apiTransform(ctc, transformed,loader);
                // toBytecode runs for every class, including unmapped ones whose result is dropped
                // below.
                ret = ctc.toBytecode();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CannotCompileException e) {
                e.printStackTrace();
            } catch (NotFoundException e) {
                e.printStackTrace();
            } finally {
                if (ctc != null) {
                    // detach drops the CtClass from the pool, so a later retransform of the same
                    // name reparses fresh bytes instead of reusing this frozen copy.
                    ctc.detach();
                }
                cpl.removeClassPath(bytes);
            }

            if (!transformed.get()) {
                return null;
            }
            // A mapped class whose rewrite threw reaches here with ret still null, so null is
            // returned and the original bytes are kept.
            if (ret == null) {
                System.out.println(name + ":compile failed");
            } else {
                System.out.println(name + ":compile success");
            }
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private void apiTransform(CtClass ctc, AtomicBoolean transformed,ClassLoader loader) throws NotFoundException, CannotCompileException {
        APITransformer at = apiTransformMap.get(ctc.getName());
        if (at != null) {
            at.transformAPI(ctc,loader);
            transformed.set(true);
        }
    }
    public boolean needRetransform(Class clazz)
    {
        return apiTransformMap.containsKey(clazz.getName());
    }
}
