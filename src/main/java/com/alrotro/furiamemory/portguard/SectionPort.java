/*
 * Runs SectionPackTransform for the mixin named in MIXIN and turns its outcome or failure into a
 * status string instead of throwing. conflict withholds that mixin when p accepts any listed id.
 */
package com.alrotro.furiamemory.portguard;

import com.alrotro.furiamemory.compat.SectionPackTransform;

import java.util.function.Predicate;

import org.objectweb.asm.tree.ClassNode;

/** Optional section scratch transform; reports a skip when the target shape does not match. */
public final class SectionPort{
    public static final String MIXIN="com.alrotro.furiamemory.worldmixins.SectionPackMixin";
    public static String conflict(String n,Predicate<String> p){if(!n.equals("SectionPackMixin"))return null;for(String r:new String[]{"modernfix","lithium","radium","moonrise","c2me","ferritecore","starlight","phosphor","scalablelux","canary"})if(p.test(r))return "Compatibility: "+r;return null;}
    /**
     * A false result from the transform and a caught runtime or linkage error both become
     * "Skipped" messages; the error message names only the exception class.
     */
    public static String apply(ClassNode b){try{return SectionPackTransform.transform(b)?"Applied (section scratch)":"Skipped: section pack shape mismatch";}catch(RuntimeException|LinkageError e){return "Skipped: section pack transform failed: "+e.getClass().getSimpleName();}}
}
