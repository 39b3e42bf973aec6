/*
 * Shares equal identifier namespace and path strings through two synchronized pools of weak
 * references, so repeated strings can point to one instance. Each pool uses the same two-slot
 * hashing as Core's pools. It counts lifetime and per-window savings, and pauses itself and drops
 * its table when too few requests are deduplicated. Null, empty and strings over 256 characters
 * pass through untouched, and so does any input whose lookup throws.
 */
package com.alrotro.furiamemory.port;

import com.alrotro.furiamemory.review.PoolTrim;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class IdentifierPool {
    private IdentifierPool() {}
    static final class Pool {
        /**
         * requests and savings are lifetime totals for status(); the window counters restart every
         * 16,384 requests, and fewer than 2,048 savings in a window pauses the pool.
         */
        final int cap; AtomicReferenceArray<WeakReference<String>> table; long requests,savings,windowRequests,windowSavings; boolean paused; private int skipped;
        Pool(int cap){this.cap=cap;}
        synchronized String share(String s) {
            // While paused, 65,535 calls pass through; the next one unpauses and the table is
            // rebuilt empty below.
            if(s==null||s.isEmpty()||s.length()>256)return s; if(paused){if(++skipped<65_536)return s;paused=false;skipped=0;} if(table==null)table=new AtomicReferenceArray<>(cap);
            int h=s.hashCode(),i=(h^(h>>>16))&(cap-1),j=i^1; var ai=table.get(i); String a=ai==null?null:ai.get(); String out=s; requests++;windowRequests++;
            // A miss fills an empty slot first; with both full, bit 1 of the request count chooses
            // which entry is replaced.
            if(s.equals(a)){out=a;} else {var aj=table.get(j); String b=aj==null?null:aj.get(); if(s.equals(b))out=b; else table.set(a==null?i:(b==null?j:((requests&2)==0?i:j)),new WeakReference<>(s));}
            // Pauses the pool when fewer than 1/8 of recent requests were deduplicated.
            if(out!=s){savings++;windowSavings++;} if(windowRequests>=16_384){ if(windowSavings*8<windowRequests){paused=true;table=null;skipped=0;} windowSavings=0;PoolTrim.trim((AtomicReferenceArray)table);windowRequests=0;} return out;
        }
        @SuppressWarnings({"unchecked","rawtypes"})
        synchronized void clear(){table=null;paused=false;skipped=0;windowSavings=0;windowRequests=0;} synchronized String status(){return savings+"/"+requests+(paused?" paused":" active");} synchronized void sweepUnused(){ table=(AtomicReferenceArray<WeakReference<String>>)(AtomicReferenceArray)PoolTrim.trim((AtomicReferenceArray<WeakReference<Object>>)(AtomicReferenceArray)table); }
    }
    private static final Pool NAMESPACES=new Pool(256),PATHS=new Pool(4096);
    /**
     * Errors return the input unchanged and, unlike Core, leave the pool enabled.
     */
    public static String namespace(String value){try{return NAMESPACES.share(value);}catch(RuntimeException|LinkageError e){return value;}}
    public static String path(String value){try{return PATHS.share(value);}catch(RuntimeException|LinkageError e){return value;}}
    public static void clear(){NAMESPACES.clear();PATHS.clear();}
    public static String report(){return "identifier namespaces="+NAMESPACES.status()+"; paths="+PATHS.status();} public static void sweepUnused(){NAMESPACES.sweepUnused();PATHS.sweepUnused();}
}
