/*
 * Runs Cleanup.cleanPaused once a game with a local server has stayed paused for 3 seconds, at
 * most once every 120 seconds. The client's pause and local-server methods are found by name
 * through public method handles on the first tick and cached. ready() keeps the pause state
 * machine, and any failure other than a VM error turns the feature off for good.
 */
package com.alrotro.furiamemory.port;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class PauseMaintenance {
    private static final long DELAY=3_000_000_000L,GAP=120_000_000_000L; private static boolean paused,done,attempted,disabled; private static long since,last; private PauseMaintenance(){}
    public static void tick(Object client) {
        tickAt(client,System.nanoTime());
    }

    private static MethodHandle isPaused,hasLocalServer; private static final MethodType OBJECT_BOOL=MethodType.methodType(boolean.class,Object.class);
    private static MethodHandle resolve(Class<?> owner,String... names)throws ReflectiveOperationException{
        // Names are tried in order and the first public no-arg boolean method wins; asType turns
        // it to (Object)boolean so invokeExact accepts the client typed as Object.
        for(String name:names)try{return MethodHandles.publicLookup().findVirtual(owner,name,MethodType.methodType(boolean.class)).asType(OBJECT_BOOL);}catch(NoSuchMethodException expected){}
        throw new NoSuchMethodException(owner.getName()+" pause/local server method");
    }

    static void tickAt(Object client, long now) {
        if(disabled)return;
        try{
            if(client==null){ready(false,now);return;}
            // Handles are resolved once from the first non-null client's class and reused
            // afterwards.
            if(isPaused==null){isPaused=resolve(client.getClass(),"method_1493","isPaused");hasLocalServer=resolve(client.getClass(),"method_1496","hasSingleplayerServer","isInSingleplayer");}
            if(ready((boolean)isPaused.invokeExact(client)&&(boolean)hasLocalServer.invokeExact(client),now))
            { Cleanup.cleanPaused(); System.getLogger("FuriaMemory").log(System.Logger.Level.DEBUG,"Pause clean completed; see Clean report"); }
        }catch(VirtualMachineError|ThreadDeath fatal){throw fatal;}catch(Throwable error){disabled=true;Core.log("pause maintenance disabled",error);}    }

    static boolean ready(boolean activePause,long moment){
        // Leaving the pause resets done, so each new pause can trigger again once the gap allows.
        if(!activePause){paused=false;done=false;return false;}
        if(!paused){paused=true;since=moment;return false;}
        // Example: paused at 0 s, a tick at 3.1 s cleans and records last=3.1 s; if play resumes
        // and pauses again at 10 s, nothing runs until 123.1 s.
        if(!done&&moment-since>=DELAY&&(!attempted||moment-last>=GAP)){done=true;attempted=true;last=moment;return true;}
        return false;
    }
}
