/*
 * Deduplicates equal NBT tag values and keys through two fixed-size tables of weak references,
 * trims ArrayLists and compacts small HashMaps. Each feature returns its input unchanged when it
 * is switched off or the input is out of range. A pool hashes each value into a power-of-two table
 * and returns an equal cached instance when it finds one. It pauses itself when too few requests
 * are deduplicated. A failure in a feature is logged and sets a flag that keeps that feature off,
 * and clear, sweepUnused and report fan out to these pools, the identifier pools and the port
 * pools.
 */
package com.alrotro.furiamemory.port;

import com.alrotro.furiamemory.optimization.CompactTagMap;
import com.alrotro.furiamemory.optimization.PortPools;
import com.alrotro.furiamemory.review.PoolTrim;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Core {
    private Core(){}
    static final class Pool {
        final int cap; final AtomicLong requests=new AtomicLong(), hits=new AtomicLong(); private final AtomicLong skipped=new AtomicLong();
        private long windowStart,windowHits; volatile AtomicReferenceArray<WeakReference<Object>> table; volatile boolean paused;
        Pool(int cap){this.cap=cap;}

        // Two-slot lookup: each value may live at its hashed slot i or the neighbouring slot i^1.
        Object intern(Object value) {
            // While paused, the low 16 bits of the skip counter let only every 65,536th call
            // through; that call resets the window baselines to the current totals and unpauses.
            // The second paused check under the lock stops two threads from both resetting.
            if(value==null)return null; if(paused){ if((skipped.incrementAndGet()&0xFFFFL)!=0L)return value; synchronized(this){ if(paused){ windowStart=requests.get(); windowHits=hits.get(); paused=false; } } }
            // The table is built lazily under the lock; if the pool paused meanwhile, the value is
            // returned without interning.
            var t=table; if(t==null)synchronized(this){ if(paused)return value; if(table==null)table=new AtomicReferenceArray<>(cap); t=table; }
            // The mask requires cap to be a power of two; for example h=0x00010003 folds to
            // 0x00010002, giving i=2 and its neighbour j=3.
            int h=value.hashCode(),i=(h^(h>>>16))&(cap-1),j=i^1;
            long n=requests.incrementAndGet(); var ai=t.get(i); Object a=ai==null?null:ai.get();
            // Classes must match exactly, so equal values of different classes are never merged; a
            // hit is counted only when a different instance is returned.
            if(a!=null&&a.getClass()==value.getClass()&&a.equals(value)){ if(a!=value)hits.incrementAndGet(); sample(n); return a; }
            var aj=t.get(j); Object b=aj==null?null:aj.get();
            if(b!=null&&b.getClass()==value.getClass()&&b.equals(value)){ if(b!=value)hits.incrementAndGet(); sample(n); return b; }
            // An empty or cleared slot is filled first; when both are taken, bit 1 of the request
            // count picks the victim, so the choice switches every two requests.
            int target=a==null?i:(b==null?j:((n&2L)==0?i:j)); t.set(target,new WeakReference<>(value)); sample(n); return value;
        }
        // Pauses the pool when fewer than 1/16 of recent requests were deduplicated.
        private void sample(long n) {
            // Runs only on every 16,384th request, and needs at least 8,192 requests since the
            // window started.
            if((n&0x3FFFL)!=0)return; synchronized(this){ if(paused)return; long r=n-windowStart;
            // For example, with 16,384 requests in the window, fewer than 1,024 new hits pauses
            // the pool and drops its table.
            if(r>=8192){ long h=hits.get(); if(h-windowHits<(r/16)){paused=true;table=null;} PoolTrim.trim(table); windowStart=n; windowHits=h; } }
        }
        synchronized void clear(){table=null;paused=false;windowStart=requests.get();windowHits=hits.get();skipped.set(0L);} synchronized void sweepUnused(){ table=PoolTrim.trim(table); }
    }
    /**
     * Both capacities are powers of two, as the index mask in intern needs.
     */
    static final Pool TAGS=new Pool(4096),KEYS=new Pool(2048);
    /**
     * Set on the first failure of a feature and never cleared by clear(), so that feature stays
     * off for the rest of the process.
     */
    private static volatile boolean tagFailed,keyFailed,mapFailed;
    public static void trimList(List<?> l){
        // Only exact ArrayList instances are trimmed; subclasses and other lists are left alone.
        if(l==null||l.getClass()!=ArrayList.class||l.isEmpty())return;
        try{ ((ArrayList<?>)l).trimToSize(); }catch(RuntimeException|LinkageError e){log("NBT lists",e);}
    }
    /**
     * The length check applies to s, but it is v that gets interned and returned.
     */
    public static Object tag(String s,Object v){ if(tagFailed||s==null||s.length()>256)return v; try{return TAGS.intern(v);}catch(RuntimeException|LinkageError e){tagFailed=true;log("string tags",e);return v;} }
    public static String key(String s){ if(keyFailed||s==null||s.length()>256)return s; try{return((String)KEYS.intern(s));}catch(RuntimeException|LinkageError e){keyFailed=true;log("NBT keys",e);return s;} }
    /**
     * Only exact HashMaps with at most 16 entries are handed to CompactTagMap.
     */
    public static Map<String,Object> compact(Map<String,Object> m){ if(mapFailed||m==null||m.getClass()!=HashMap.class)return m; if(m.size()>16)return m; try{return CompactTagMap.compact(m);}catch(RuntimeException|LinkageError e){mapFailed=true;log("NBT maps",e);return m;} }
    /**
     * report converts committed heap from bytes to MiB with a 20-bit shift, and clearNbt resets
     * only the tag and key pools.
     */
    static void log(String part,Throwable e){System.getLogger("FuriaMemory").log(System.Logger.Level.WARNING,"Disabled/failed "+part,e);} public static void clear(){PortPools.reset();TAGS.clear();KEYS.clear();IdentifierPool.clear();} public static String report(){return "Furia Memory: heap used="+Cleanup.usedMB()+" MiB; committed="+(Runtime.getRuntime().totalMemory()>>20)+" MiB; tag hits="+TAGS.hits.get()+"/"+TAGS.requests.get()+"; key hits="+KEYS.hits.get()+"/"+KEYS.requests.get()+"; pool paused="+TAGS.paused+"/"+KEYS.paused+"; "+IdentifierPool.report()+"; failures="+tagFailed+"/"+keyFailed+"/"+mapFailed;} public static void sweepUnused(){TAGS.sweepUnused();KEYS.sweepUnused();IdentifierPool.sweepUnused();PortPools.sweepUnused();} static void clearNbt(){TAGS.clear();KEYS.clear();}
}
