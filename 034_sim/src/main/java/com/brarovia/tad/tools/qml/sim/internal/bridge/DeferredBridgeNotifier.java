package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.ToolSupportTask;
import com.brarovia.tad.tools.qml.sim.control.ToolSupport;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DeferredBridgeNotifier is designed to defer execution of notification for
 * model changes by offloading those notifications to the UI thread where accessing
 * the model is safe. It uses a ToolClient to enqueue the deferred action for processing
 * by the UI thread.
 * 
 * See <code>{@link ModelNotifier} for additional details.</code>
 */
public final class DeferredBridgeNotifier extends ModelNotifier
{
  /**
   * Logger instance.
   */
  protected final static Logger logger = Logger.getLogger("simulator.sync");
  
  // ToolClient for enqueueing the deferred actions that work on the model:
  private final ToolClient toolClient;
  
  // Profiling timer ID:
  private static final String TIMER_ID = "DBN.fireEvent";
  
  /**
   * Ctor
   * @param client : ToolClient, may not be null.
   */
  public DeferredBridgeNotifier(ToolClient client) 
  {
    toolClient = client;
  }
  
  public void fireEvent(final IModelChangeEvent event, final Collection<IModelListener> listeners) 
  {
    // Get activator instance for profiling and / or timer shutdown:
    final Activator activator = Activator.getDefault();
    // The timer started here is stopped by the task, so timing covers the deferred processing and
    // not only the scheduling.
    activator.startTimer(TIMER_ID);
    
    // Create a deferred action for offloading processing of the model event:
    ToolSupportTask task = new ToolSupportTask() {
      
      @Override
      public void run(ToolSupport ts) 
      {
        try {
          logger.finer("Processing model event: " + event);
          
          // We still have to get read access to the model, even though we're inside the UI thread:
          IModel model = event.getContext().getModel();
          
          // Using readAccess ensures all other listeners get their event after the bridge:
          model.getContext().readAccess(new NotificationBatch(event, 
              Collections.unmodifiableCollection(listeners)));
          
          // Perform UI updates:
          ts.renderFrame();
  
          // Closer (drag action) must be run on the UI thread:
          List<ToolSupportTask> tasks = toolClient.getPostRenderTasks();           
          // Post-render tasks run after renderFrame so they see the updated frame.
          for(ToolSupportTask task : tasks) {
            task.run(ts);
          }
        } catch(Exception e) {         
          // Errors are logged and dropped so one bad event does not stop later tasks; the finally
          // block still stops the timers.
          logger.log(Level.FINE, "Exception caught during model synchronization.", e);
        } finally {        
          activator.stopTimers();
        }
      }      
    };
    
    try {
      // Schedule the action...
      toolClient.execute(task);
    } catch(RejectedExecutionException e) {
      // A rejected task means the event is dropped; this only logs at the finest level.
      logger.log(Level.FINEST, "Execution was rejected.", e);
    } catch(Exception e) {
      // Other exception, unexpected?
      logger.log(Level.FINE, 
          String.format("Cannot defer event %s into rendering thread. %s%n",
              event, e.getMessage()), e);
    }
  }
  
  /**
   * Helper class to ensure bridges are always first to receive the change event.
   * 
   */
  static final class NotificationBatch implements Runnable {
    
    private final IModelChangeEvent event;
    private final Collection<IModelListener> listeners;
    
    NotificationBatch(IModelChangeEvent event, Collection<IModelListener> listeners) {
      this.event = event;
      this.listeners = listeners;
    }
    
    @Override 
    public void run() {
      try {
        // Bridges read the model from here on, so this requires the batch to run inside
        // readAccess.
        event.getContext().assertReadAccess();
        
        // Notify bridges first:
        for (IModelListener listener : listeners) {
          // All deletions run before any update, so updates never meet views whose model is
          // already gone.
          if (listener instanceof Bridge) {
            Bridge bridge = (Bridge) listener;
            bridge.delete(event);
          }
        }

        // Bridges update before other listeners in the same pass, in collection order, so
        // non-bridge listeners see views that are already current.
        for (IModelListener listener : listeners) {
          if (listener instanceof Bridge) {
            Bridge bridge = (Bridge) listener;
            bridge.update(event);
          } else {
            listener.modelChanged(event);
          }
        }
      } catch(Exception e) {
        // Any failure stops the rest of this batch; it is printed, not rethrown.
        e.printStackTrace(System.err);
      }
    }
  }
}
