/*
 * Records which mixin classes target each class, keyed by dotted name. yieldTargets removes from a
 * caller's set any target that is named in the other set and has recorded owners. For each owner
 * it stores and prints the same skip reason.
 */
package com.alrotro.furiamemory.portguard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Vetoes recorded mixin targets that also appear in an external set and records a skip reason for each owner. */
public final class TargetGuard{
    private TargetGuard(){}
    /**
     * Concurrent so record may run from several threads; owner sets are concurrent key sets for
     * the same reason.
     */
    private static final Map<String,Set<String>> ELIGIBLE=new ConcurrentHashMap<>();
    private static String normalize(String name){return name.replace('/','.');}
    public static void record(String targetClass,String mixinClass){ELIGIBLE.computeIfAbsent(normalize(targetClass),t->ConcurrentHashMap.newKeySet()).add(mixinClass);}
    public static void yieldTargets(Set<String> targets,Set<String> others,Map<String,String> reasons){
        if(targets.isEmpty()||others.isEmpty())return;
        Set<String> othersNormalized=new HashSet<>();
        for(String name:others)othersNormalized.add(normalize(name));
        // Iterates a copy because entries are removed from targets inside the loop.
        for(String target:new ArrayList<>(targets)){
            String instrumented=normalize(target);
            if(!othersNormalized.contains(instrumented))continue;
            Set<String> owners=ELIGIBLE.get(instrumented);
            if(owners==null||owners.isEmpty())continue;
            // A read-only or restricted set is logged and the target left in place; if remove
            // returns false the target was already gone, so no reason is recorded.
            try{if(!targets.remove(target))continue;}catch(UnsupportedOperationException|IllegalArgumentException|SecurityException e){System.err.println("[FuriaMemory] Compatibility guard could not veto target "+instrumented+": "+e.getClass().getSimpleName());continue;}
            String decision="Skipped: shared mixin target (external configuration): "+instrumented;
            for(String owner:owners){reasons.put(owner,decision);System.err.println("[FuriaMemory] "+owner+" -> "+decision);}
        }
    }
}
