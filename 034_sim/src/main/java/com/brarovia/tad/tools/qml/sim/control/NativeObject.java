/*
 * Java-side handle for a native object, held as a raw pointer and usable only on the thread that
 * created it. Each property setter resolves a possibly dotted name to a target pointer through
 * getObjectPointer, then passes the value to a type-specific native setter. Setting an object or
 * array property also records this object as the value's owner. removeFromOwner reverses that
 * link. Equality and hashing rest on the pointer alone.
 */
package com.brarovia.tad.tools.qml.sim.control;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

// NativeObject represents a QObject in C++ and should be mirrored
// There are usually specialized classes that may have native code to implement
// the property setting
// This provides a generic way for property setting and any want a QObject
public class NativeObject implements Owned
{
	private static final AtomicLong generator = new AtomicLong();
	protected static final Logger logger = Logger.getLogger( "simulator.native" );
	protected long nativePtr;
	private final Thread owningThread;
	private String typeName;
	private boolean deleted = false;
	protected NativeObject owner;
	private String propertyName;
	private long id = generator.getAndIncrement();

	/**
	 * Creates a new native object of the given type; unlike a handle wrapped by pointer, this
	 * pointer is not passed to nRegisterObject.
	 */
	public NativeObject( String typeName )
	{
		this( nCreateObject( typeName ), false );
		this.typeName = typeName;
	}

	public NativeObject( long nativePtr )
	{
		this( nativePtr, true );
	}

	/**
	 * Leaves the pointer at zero, so validateObject rejects every property call; this is the
	 * constructor reached through Control's no-argument constructor.
	 */
	public NativeObject()
	{
		nativePtr = 0;
		owningThread = Thread.currentThread();
	}

	/**
	 * A zero pointer, e.g. from nCreateObject, throws NullPointerException, so each handle built
	 * here starts with a non-zero pointer.
	 */
	private NativeObject( long nativePtr, boolean register )
	{
		if ( register )
			nRegisterObject( nativePtr );
		this.nativePtr = nativePtr;
		if ( nativePtr == 0 )
		{
			throw new NullPointerException();
		}
		owningThread = Thread.currentThread();
	}

	public long getNativePtr()
	{
		return nativePtr;
	}

	/**
	 * The native delete runs only while the pointer is non-zero, and zeroing it afterwards makes
	 * later property calls fail validation.
	 */
	public void delete()
	{
		if ( nativePtr != 0 )
		{
			logger.fine( String.format( "Deleting object %s from client.", this ) );
			nDeleteObject( nativePtr );
			nativePtr = 0;
		}
		deleted = true;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	/**
	 * A deleted or pointerless object, or a call from a thread other than the creating one, raises
	 * IllegalStateException.
	 */
	private void validateObject()
	{
		if ( ( nativePtr == 0 ) )
			throw new IllegalStateException( "Object cannot be null! " + this );
		else if ( owningThread != Thread.currentThread() )
			throw new IllegalStateException( "Object must be used only on the owning thread! " + this );
	}

	/**
	 * A null value clears the native property with pointer 0 and leaves ownership links untouched.
	 */
	public void setProperty( String name, NativeObject value )
	{
		logger.fine( String.format( "Setting property '%s' at object %s with value %s", name, this, value ) );

		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		if ( value != null )
		{
			nSetObjectPropertyValue( entry.getKey(), entry.getValue(), value.nativePtr );

			value.setOwner( this, name );
		}
		else
		{
			nSetObjectPropertyValue( entry.getKey(), entry.getValue(), 0 );
		}
	}

	public void setProperty( String name, boolean value )
	{
		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		nSetIntPropertyValue( entry.getKey(), entry.getValue(), value ? 1 : 0 );
	}

	public void setProperty( String name, int value )
	{
		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		nSetIntPropertyValue( entry.getKey(), entry.getValue(), value );
	}

	public void setProperty( String name, float value )
	{
		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		nSetFloatPropertyValue( entry.getKey(), entry.getValue(), value );
	}

	public void setProperty( String name, String value )
	{
		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		nSetStringPropertyValue( entry.getKey(), entry.getValue(), value );
	}

	/**
	 * All element pointers go to the native side in one call, then each element is marked as owned
	 * under name plus "[]", the suffix removeFromOwner checks for; a null element throws before
	 * anything is set.
	 */
	public void setProperty( String name, NativeObject[] array )
	{

		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		long[] nativeObjectPtrs = new long[ array.length ];

		for ( int i = 0; i < array.length; i++ )
		{
			nativeObjectPtrs[ i ] = array[ i ].getNativePtr();
		}

		// The entry.key here should always have a non-zero value
		nSetArrayPropertyValue( entry.getKey(), entry.getValue(), nativeObjectPtrs );

		for ( int i = 0; i < array.length; i++ )
		{
			array[ i ].setOwner( this, name + "[]" );
		}
	}

	public void resetProperty( String name )
	{
		validateObject();

		Map.Entry< Long, String > entry = getObjectPointer( name );

		// The entry.key here should always have a non-zero value
		nResetPropertyValue( entry.getKey(), entry.getValue() );
	}

	/**
	 * Reads every segment but the last as an object-valued property: for "layout.spacing" it reads
	 * "layout" from this object and returns that pointer with "spacing", while a name without dots
	 * returns this pointer and the name. A zero result throws, and the target is registered before
	 * use.
	 */
	private Map.Entry< Long, String > getObjectPointer( String name )
	{
		String[] properties = name.split( "\\." );
		long ptr = nativePtr;

		if ( properties.length > 1 )
		{
			for ( int i = 0; i < properties.length - 1; i++ )
			{
				ptr = nGetObjectPropertyValue( ptr, properties[ i ] );
			}
		}

		if ( ptr == 0 )
		{
			throw new IllegalStateException( "Object cannot be null" );
		}

		nRegisterObject( ptr );

		return new AbstractMap.SimpleEntry< Long, String >( ptr, properties[ properties.length - 1 ] );
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + "id=" + id + "; nativePtr=" + nativePtr + "; type='" + typeName + "'" + "]";
	}

	private static native void nSetStringPropertyValue( long objectPtr, String name, String value );

	private static native void nSetObjectPropertyValue( long objectPtr, String name, long value );

	private static native void nSetIntPropertyValue( long objectPtr, String name, int value );

	private static native void nSetFloatPropertyValue( long objectPtr, String name, float value );

	private static native void nSetArrayPropertyValue( long objectPtr, String name, long[] values );

	private static native void nResetPropertyValue( long objectPtr, String name );

	private static native long nGetObjectPropertyValue( long objectPtr, String name );

	private static native long nCreateObject( String typeName );

	private static native void nRegisterObject( long objectPtr );

	private static native void nDeleteObject( long objectPtr );

	public void setOwner( NativeObject owner, String property )
	{
		this.owner = owner;
		this.propertyName = property;
	}

	public NativeObject getOwner()
	{
		return owner;
	}

	/**
	 * A Container owner removes the control, an array property such as "items[]" is set to an
	 * empty array under "items", which empties the whole array, and any other property is set to
	 * null. The local link is cleared even if the container reported no removal.
	 */
	public void removeFromOwner()
	{
		if ( isOwned() )
		{
			if ( owner instanceof Container )
			{
				Container container = (Container) owner;
				container.remove( (Control) this );
			}
			else if ( propertyName.endsWith( "[]" ) )
			{
				owner.setProperty( propertyName.substring( 0, propertyName.length() - 2 ), new NativeObject[] {} );
			}
			else
			{
				owner.setProperty( propertyName, (NativeObject) null );
			}

			owner = null;
			propertyName = null;
		}
	}

	public boolean isOwned()
	{
		if ( owner != null )
			return true;
		return false;
	}

	/**
	 * Equal when both wrap the same pointer, so all deleted handles, whose pointer is zero,
	 * compare equal.
	 */
	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
			return true;
		if ( ! ( o instanceof NativeObject ) )
			return false;

		NativeObject that = (NativeObject) o;

		if ( nativePtr != that.nativePtr )
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return (int) ( nativePtr ^ ( nativePtr >>> 32 ) );
	}
}
