/*
 * Handle for a native tool object that shows a scene, commits layouts, renders frames and answers
 * hit-test and bounds queries. The queries are asynchronous: the native call receives a Runnable,
 * and when it runs, the result is fetched by the same message id and handed to the caller's
 * callback.
 */
package com.brarovia.tad.tools.qml.sim.control;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ToolSupport extends NativeObject
{
	public ToolSupport( long nativePtr )
	{
		super( nativePtr );
	}

	public void hitTest( final int messageId, final float x, final float y,
	        final HitTestCallback callback )
	{
		nHitTest( nativePtr, messageId, x, y,
		        new Runnable()
		        {
			        public void run()
			        {
				        // Obtain the hit object pointers from C++
				        long[] nHitTestGetResult = nGetHitTestResult( nativePtr, messageId );
				        callback.onHit( messageId, x, y, nHitTestGetResult );
			        }
		        } );
	}

	public void getBounds( final int messageId, final long[] objectPointers,
	        final GetBoundsCallback callback )
	{
		nGetBounds( nativePtr, messageId, objectPointers, new Runnable()
		{
			public void run()
			{

				// The buffer holds 20 floats per requested pointer, x, y, width and height
				// followed by a 16-value transform matrix, so 3 objects read 60 floats in order;
				// native byte order is set first because a ByteBuffer defaults to big-endian.
				ByteBuffer directByteBuffer = nGetBoundsResult( nativePtr, messageId, objectPointers );
				directByteBuffer.order( ByteOrder.nativeOrder() );
				FloatBuffer floatValuesBuffer = directByteBuffer.asFloatBuffer();
				Bounds[] bounds = new Bounds[ objectPointers.length ];

				float xywh[] = new float[ 4 ];
				float transformMatrix[] = new float[ 16 ];
				for ( int i = 0; i < objectPointers.length; i++ )
				{
					floatValuesBuffer.get( xywh );
					floatValuesBuffer.get( transformMatrix );
					bounds[ i ] = new Bounds( xywh[ 0 ], xywh[ 1 ], xywh[ 2 ], xywh[ 3 ], transformMatrix );

				}
				callback.bounds( messageId, objectPointers, bounds );
			}
		} );
	}

	public void setScene( NativeObject sceneRoot )
	{
		setProperty( "content", sceneRoot );
	}

	public void commitLayouts()
	{
		nCommitLayouts( nativePtr );
	}

	/**
	 * Passes 1 as the record flag to the native frame render, where renderFrame passes 0.
	 */
	public void doScreenshot()
	{
		nRenderFrame( nativePtr, 1 );
	}

	public void renderFrame()
	{
		nRenderFrame( nativePtr, 0 );
	}

	private static native void nHitTest( long toolPtr, int messageId, float x, float y, Runnable callback );

	private static native long[] nGetHitTestResult( long toolPtr, int messageId );

	private static native void nGetBounds( long toolPtr, int messageId, long[] objectPointer,
	        Runnable runnable );

	private static native ByteBuffer nGetBoundsResult( long toolPtr, int messageId, long[] objectPointer );

	private static native void nCommitLayouts( long toolPtr );

	private static native void nRenderFrame( long toolPtr, int record );
}
