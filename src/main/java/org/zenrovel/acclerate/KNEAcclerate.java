/*
 * Java agent entry point that installs the class rewriter and then retransforms classes loaded
 * before the agent started, since otherwise only classes loaded later would reach it.
 */
package org.zenrovel.acclerate;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class KNEAcclerate {
    public static void main(String[] args) {
    }
    public static void premain(String agentArgs, Instrumentation inst) {
        try{
            KNEAcclerateTransformer kat=new KNEAcclerateTransformer();
            inst.addTransformer(kat,true);
            System.out.println("KNEAcclerate active!");
            try {
                Class[] c=inst.getAllLoadedClasses();
                for(int i=0;i<c.length;i++)
                {
                    if(inst.isModifiableClass(c[i])){
                        // Only mapped classes are retransformed; an UnmodifiableClassException
                        // ends the whole loop, not just that class.
                        if(kat.needRetransform(c[i]))
                           inst.retransformClasses(c[i]);
                    }
                }
            } catch (UnmodifiableClassException e) {
                e.printStackTrace();
            }
        }catch(Throwable w)
        {
            w.printStackTrace();
        }

    }
}
