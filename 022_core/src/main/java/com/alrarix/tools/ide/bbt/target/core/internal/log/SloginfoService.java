package com.alrarix.tools.ide.bbt.target.core.internal.log;

import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetCore;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetProcess;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Service that streams slog2info output from a target to registered listeners.
 */
public class SloginfoService extends StreamingEventManager<ISloginfoListener> {

	private static Map<IQConnDescriptor, SloginfoService> services = new HashMap<IQConnDescriptor, SloginfoService>();

	/**
	 * Gives one shared service per connection descriptor. Entries are removed when the streaming
	 * thread cleans up, so a later call creates a fresh instance.
	 */
	public static synchronized SloginfoService getStream( IQConnDescriptor connectionDescriptor ) {
		if( connectionDescriptor == null ) {
			throw new IllegalArgumentException( "connection descriptor cannot be null" );
		}

		SloginfoService service = services.get( connectionDescriptor );
		if( service == null ) {
			service = new SloginfoService( connectionDescriptor );
			services.put( connectionDescriptor, service );
		}
		return service;
	}

	private static synchronized void unregisterFor( IQConnDescriptor connectionDescriptor ) {
		services.remove( connectionDescriptor );
	}

	private final IQConnDescriptor descriptor;

	private TargetProcess process;
	private Thread thread;

	private boolean enabled;
	private InputStream inputStream;
	private Slog2Parser parser;
	
	private SloginfoService( IQConnDescriptor descriptor ) {
		this.descriptor = descriptor;
	}

	@Override
	protected void beforeFirstConsumerAttached() {
		this.start();
	}

	@Override
	protected void afterLastConsumerDetached() {
		this.stop();
	}

	/**
	 * Starts the service if it is not currently running.  If the underlying
	 * slog2info task fails to start, the error is logged.
	 */
	private synchronized void start() {
		// Repeated starts are ignored while the flag is set. A failed launch cleans up, which
		// clears the flag.
		if( enabled ) return;
		
		String sAppName = "/bin/slog2info";
		String sArgs    = "-w -s";
		enabled = true;
		// A streaming thread that was asked to stop but has not yet ended sees the flag set again
		// and goes on streaming its process.
		if( thread != null ) return;

		TargetServiceLaunch serviceLauncher = null;

		try {
			serviceLauncher = new TargetServiceLaunch( descriptor );
	
			serviceLauncher.setPTY(null);
			serviceLauncher.setCommand(sAppName, sAppName+" "+sArgs);
	
			// A new parser per start, because parser state (sequence numbers and partial lines)
			// must not carry over from an earlier stream.
			parser = new Slog2Parser();
			thread = new StreamingThread();
			process = new TargetProcess(serviceLauncher);
			// A one-second read timeout keeps the thread from blocking forever in read, so it can
			// notice the cleared enabled flag. Timeouts are swallowed in processChunk.
			process.getQConnSocket().setSoTimeout(1000);
			inputStream = process.getInputStream();
			thread.start();
		}
		catch (IOException e) {
			BBTTargetCore.error(e);
			cleanup();
		}
	}

	/**
	 * Stops the service if it is not already stopped.  This operation is
	 * essentially 'best effort' and is not necessarily immediate.  You should
	 * not make any assumptions about the state of the service other than that
	 * a request to stop has been made.
	 */
	public void stop() {
		// All this does is clear the flag; the streaming thread will shut down
		// the service cleanly on its next activation pass.
		enabled = false;
	}
	
	/**
	 * Cleanup action for when the streaming thread terminates. 
	 */
	private synchronized void cleanup() {
		// Set to null to indicate the streaming thread is not alive
		thread = null;

		// Attempt to destroy the process
		if( process != null ) {
			try {
				process.destroy();
			} catch (Exception e) {
				// We are cleaning up, so no way to recover if this fails.  Also,
				// we will assume that this succeeded if it *doesn't* raise an
				// exception.
			}
		}
		process = null;
		
		if( inputStream != null ) {
			try {
				inputStream.close();
			} catch( IOException e ) { }
		}
		inputStream = null;

		// Now the activation loop can stop
		enabled = false;

		// Unregister from factory in case they still have a reference to us
		unregisterFor( descriptor );
	}
	
	/**
	 * Queries whether the service is running.
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Fires a service event to registered listeners.
	 * @param event
	 */
	protected void fireEvent( final SloginfoEvent event ) {
		// SafeRunner isolates each listener, so one that throws is logged and the others still
		// receive the event.
		for( final ISloginfoListener consumer : getConsumers() ) {
			SafeRunner.run( new ISafeRunnable() {
				public void handleException(Throwable exception) {
					BBTTargetCore.error( exception );
				}
	
				public void run() throws Exception {
					consumer.processEvent( event );
				}
			});
		}
	}
	
	private class StreamingThread extends Thread {

		private static final int desiredFps = 30;
		private static final int approxBytesPerMillisecond = 800;
		
		private int delayPerRead;            // ms between each read operation
		private int bytesReadPerDelay;       // bytes read per delay
		
		private byte[] buffer;
		
		public StreamingThread() {
			// 1000/30 is integer division, so the delay is 33 ms and each read window holds
			// 33*800=26400 bytes.
			delayPerRead = (int)Math.floor( 1000 / desiredFps );
			bytesReadPerDelay = delayPerRead * approxBytesPerMillisecond;
			buffer = new byte[ computeBufferSize( bytesReadPerDelay ) ];
		}

		@Override
		public void run() {
			// The thread holds the service lock while it sleeps and reads, so start and cleanup
			// wait for it. Only wait() releases the lock. The flag is read and the thread cleans up
			// under the lock, so a start in between cannot be undone by this thread's cleanup.
			while( true ) {
				synchronized( SloginfoService.this ) {
					if( !enabled ) {
						cleanup();
						return;
					}
					try {
						if ((process == null))
							SloginfoService.this.wait(200L);
						else {
							processChunk();
						}
					} catch( InterruptedException e ) {
						// Swallow exception and go check conditions again
					}
				}
			}
		}

		private void processChunk() throws InterruptedException {
			try {
				sleep( delayPerRead );
				int bytesRead = inputStream.read( buffer );
				// End of stream means the process exited. DONE is fired and the loop stops, which
				// triggers cleanup.
				if( bytesRead == -1 ) {
					// No more data left, and no more is coming because the process exited.
					fireEvent( new SloginfoEvent( SloginfoEventType.DONE, null ) );
					SloginfoService.this.stop();
				} else if( bytesRead == 0 ) {
					// No data currently available but stream is still open; wait a little
					SloginfoService.this.wait( 200L );
				} else {
					List<Slog2Entry> entries = parser.parse( new String( buffer, 0, bytesRead ) );
					if( entries.size() > 0 ) {
						fireEvent( new SloginfoEvent( SloginfoEventType.UPDATE, entries ) );
					}
				}
			} catch( SocketTimeoutException e ) {
				// Do nothing
			} catch( IOException e ) {
				fireEvent( new SloginfoEvent( SloginfoEventType.ERROR, e ) );
				SloginfoService.this.stop();
			}
		}
		
		/* Determines what size buffer we should allocate to capture data we read
		 * during a scheduled activation. The input buffer should be a power of 2 
		 * and large enough for us to catch every byte that might be written by 
		 * slog2info between two reads. 
		 */
		private int computeBufferSize( int minBytes ) {
			// minBytes/1024 is integer division before ceil, so it rounds down. For 26400 that
			// gives 25 KB, and rounding up to a power of two makes it 32 KB, which is 32768 bytes.
			int kb = (int) Math.ceil( minBytes / 1024 );
			return roundUpToPower2( kb ) * 1024;
		}
		
		private int roundUpToPower2( int v ) {
			// This is the bit-smearing round-up for positive ints: 25 becomes 32 and 32 stays 32.
			// An input of 0 returns 0.
			v--;
			v|=v>>1;
			v|=v>>2;
			v|=v>>4;
			v|=v>>8;
			v|=v>>16;
			v++;
			return v;
		}
	}
}
