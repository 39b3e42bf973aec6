/*
 * Lazily obtains a constructor handle for a compact ImmutableMap class in Guava's collect package.
 * The class is either found through Guava's class loader or defined there from bundled bytecode.
 * create then calls that constructor with a property key set, a MethodHandle and an index. create
 * uses the cached handle when present and otherwise runs the synchronized initialize. Any failure
 * during setup or invocation sets UNAVAILABLE for the rest of the run, so create returns null from
 * then on, and a single warning is logged.
 */
package com.alrotro.furiamemory.optimization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.state.properties.Property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates compact immutable BlockState property maps backed by a view class defined
 * in Guava's package.
 */
public final class FuriaStateValuesFactory
{
    private static final Logger LOGGER = LogManager.getLogger( "furiamemory" );

    private static final String VIEW_NAME =
            "com.google.common.collect.FuriaStateValues";
    /**
     * Each name here is defined from a bytecode resource, but only the one equal to VIEW_NAME is
     * used for the constructor lookup.
     */
    private static final String[] VIEW_CLASS_NAMES = {
            "com.google.common.collect.FuriaStateValues"
    };

    /**
     * Cached, adapted constructor. initialize sets it, and a failed invocation clears it.
     */
    private static volatile MethodHandle CONSTRUCTOR;
    /**
     * Once true, no further setup is attempted and create returns null.
     */
    private static volatile boolean UNAVAILABLE;
    private static volatile boolean WARNING_LOGGED;

    private FuriaStateValuesFactory()
    {
    }

    /**
     * Returns the compact immutable map, or {@code null} when the view class cannot be
     * defined. The caller must then keep the vanilla map.
     */
    public static ImmutableMap< Property<?>, Comparable<? >> create(
            final ImmutableSet< Property<?> > propertyKeys,
            final MethodHandle lookup,
            final int index )
    {
        // The fast path reads the volatile handle without locking. initialize repeats both checks
        // under its lock, so only one thread defines the classes.
        MethodHandle factory = CONSTRUCTOR;
        if ( factory == null && !UNAVAILABLE )
        {
            factory = initialize();
        }
        if ( factory == null )
        {
            return null;
        }
        try
        {
            // invokeExact needs the call-site type to equal the handle's type, (ImmutableSet,
            // MethodHandle, int) returning ImmutableMap, which the cast and the argument types
            // provide. A mismatch would throw and turn the factory off.
            return (ImmutableMap< Property<?>, Comparable<? > >) factory.invokeExact(
                    propertyKeys, lookup, index );
        }
        catch ( final Throwable failure )
        {
            // Virtual machine errors and thread-stop signals are passed on; every other failure
            // turns the factory off permanently.
            if ( failure instanceof final VirtualMachineError error )
            {
                throw error;
            }
            if ( failure instanceof final ThreadDeath death )
            {
                throw death;
            }
            UNAVAILABLE = true;
            CONSTRUCTOR = null;
            warn( failure );
            return null;
        }
    }

    private static synchronized MethodHandle initialize()
    {
        if ( CONSTRUCTOR != null )
        {
            return CONSTRUCTOR;
        }
        if ( UNAVAILABLE )
        {
            return null;
        }
        try
        {
            final ClassLoader guava = ImmutableMap.class.getClassLoader();
            Class< ? > view;
            try
            {
                // The view class may already be visible to Guava's class loader.
                view = Class.forName( VIEW_NAME, false, guava );
            }
            catch ( final ClassNotFoundException missing )
            {
                // Otherwise define the view classes in Guava's package from bundled bytecode.
                final MethodHandles.Lookup defining =
                        MethodHandles.privateLookupIn( ImmutableMap.class, MethodHandles.lookup() );
                view = null;
                for ( final String name : VIEW_CLASS_NAMES )
                {
                    // defineClass places the class in the lookup class's package and loader, so
                    // the bytecode must declare a class in com.google.common.collect. A duplicate
                    // definition raises a LinkageError, which is caught below.
                    final Class< ? > defined = defining.defineClass( readTemplate( name ) );
                    if ( VIEW_NAME.equals( name ) )
                    {
                        view = defined;
                    }
                }
                if ( view == null )
                {
                    throw new ClassNotFoundException( VIEW_NAME );
                }
            }
            final MethodHandles.Lookup access =
                    MethodHandles.privateLookupIn( ImmutableMap.class, MethodHandles.lookup() );
            final MethodHandle constructor = access.findConstructor(
                    view,
                    MethodType.methodType(
                            void.class,
                            ImmutableSet.class,
                            MethodHandle.class,
                            int.class ) );
            // Adapts the constructor's return type from the view class to ImmutableMap so the
            // handle matches the exact call in create.
            CONSTRUCTOR = constructor.asType(
                    MethodType.methodType(
                            ImmutableMap.class,
                            ImmutableSet.class,
                            MethodHandle.class,
                            int.class ) );
            return CONSTRUCTOR;
        }
        catch ( final ReflectiveOperationException
                      | IOException
                      | LinkageError
                      | SecurityException failure )
        {
            // ReflectiveOperationException also covers the ClassNotFoundException thrown above
            // when no name matched VIEW_NAME.
            UNAVAILABLE = true;
            warn( failure );
            return null;
        }
    }

    private static byte[] readTemplate( final String className )
            throws IOException
    {
        // For the shown name, dots become slashes, the 26-character package prefix is cut off, and
        // the path becomes /META-INF/furiamemory/FuriaStateValues.bytecode. The leading slash
        // makes the lookup start at the classpath root rather than this class's package.
        final String resource = "/META-INF/furiamemory/"
                + className.replace( '.', '/' ).substring( "com/google/common/collect/".length() )
                + ".bytecode";
        try ( final InputStream input =
                      FuriaStateValuesFactory.class.getResourceAsStream( resource ) )
        {
            // A missing resource becomes an IOException, so initialize marks the factory
            // unavailable.
            if ( input == null )
            {
                throw new IOException( "compact property-map bytecode is missing: " + resource );
            }
            return input.readAllBytes();
        }
    }

    private static void warn( final Throwable failure )
    {
        // Only the first failure is reported. The failure is passed twice so log4j fills the
        // placeholder and also prints the stack trace.
        if ( !WARNING_LOGGED )
        {
            WARNING_LOGGED = true;
            LOGGER.warn( "[FuriaMemory] Compact BlockState property maps are unavailable "
                            + "in this class-loader setup; vanilla maps remain active: {}",
                    failure,
                    failure );
        }
    }
}
