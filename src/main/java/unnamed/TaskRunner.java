/*
 * Runs one of many small deferred actions: an integer kind picks a switch case, and that case
 * casts the stored target to the type it expects. The constructor pairs the target with a kind,
 * and run dispatches once per call. Every kind outside 0 to 28 falls to the default case, which
 * treats the target as an HttpTransport. Cases 4 and 23 post this same runner to a view so that it
 * runs again on the next animation frame, and case 8 loops until its queue reports no more work. A
 * target of the wrong type for its kind makes the cast throw ClassCastException.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.activity.ComponentActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

public final class TaskRunner implements Runnable {
   /**
    * The object the chosen case acts on; its real type depends on kind.
    */
   public final Object target;
   /**
    * Picks the switch case in run, so it must match the target's type.
    */
   public final int kind;

   public TaskRunner(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Repeatedly runs due entries and then waits on the queue's monitor for the time runDue
    * returns. A return of -1 ends the loop, and 0 runs again at once.
    */
   private final void runCleanupLoop() {
      while(true) {
         long waitNanos = ((DelayedTaskQueue)this.target).runDue(System.nanoTime());
         if (waitNanos == -1L) {
            return;
         }

         if (waitNanos > 0L) {
            // For example, 2,500,000 ns splits into 2 ms plus 500,000 extra ns, the two parts that
            // wait takes.
            long waitMillis = waitNanos / 1000000L;
            long extraNanos = waitNanos - 1000000L * waitMillis;
            DelayedTaskQueue queue = (DelayedTaskQueue)this.target;
            // wait needs the queue's monitor held, or it throws IllegalMonitorStateException; an
            // interrupt is swallowed and the loop checks the queue again.
            synchronized(queue) {
               try {
                  ((DelayedTaskQueue)this.target).wait(waitMillis, (int)extraNanos);
               } catch (InterruptedException ignored) {
               }
            }
         }
      }
   }

   @Override
   public final void run() {
      int kind = this.kind;
      // Gravity value 5 means right in Android (3 is left); case 16 uses it to find the opposite
      // drawer.
      int rightGravity = 5;
      // Case 23 uses this as the elapsed time when no drag scroll has started yet.
      long noElapsed = 0L;
      // Shared by several cases: it is the loop counter in cases 16 and 24 and holds the vertical
      // scroll amount in case 23, and it must start at 0 for each of them.
      int index = 0;
      switch (kind) {
         case 0: {
            ViewGroup list = ((BasePreferenceFragment)this.target).mList;
            list.focusableViewAvailable(list);
            return;
         }
         case 1: {
            ManagedStream stream = (ManagedStream)this.target;
            // The stream is closed only while it is open, so a repeated run does not close it
            // twice.
            if (stream.isOpen()) {
               stream.close(StreamState.Initial, ErrorInfo.OK);
            }

            return;
         }
         case 2: {
            StreamTransportState state = (StreamTransportState)this.target;
            try {
               Tracing.startTask();
               TraceLink link;
               try {
                  link = Tracing.current;
                  // getClass only forces a NullPointerException here when no current trace link is
                  // set.
                  link.getClass();
                  MessageDeframer deframer = state.deframer;
                  if (!deframer.isClosed()) {
                     // The pending count goes up before deliver runs, so deliver sees one more
                     // delivery to handle.
                     deframer.pendingDeliveries += 1L;
                     deframer.deliver();
                  }
               } catch (Throwable error) {
                  // A failure while touching the trace is attached to the original error as a
                  // suppressed exception and does not replace it.
                  try {
                     Tracing.current.getClass();
                  } catch (Throwable suppressed) {
                     error.addSuppressed(suppressed);
                  }
                  throw error;
               }
               link.getClass();
            } catch (Throwable error) {
               // Any failure during delivery is passed to the transport state instead of escaping
               // run on the caller's thread.
               state.deframeFailed(error);
            }
            return;
         }
         case 3: {
            // Case 3 flushes the buffer, closes the sink and then closes the socket, each in its
            // own try block. A failure at one step is reported to the transport and the later
            // steps still run.
            AsyncSink asyncSink = (AsyncSink)this.target;
            HttpTransport transport = asyncSink.transport;

            try {
               // lets the checked IOException be caught here
               if (false) {
                  throw (IOException)null;
               }
               ByteSink sink = asyncSink.sink;
               if (sink != null) {
                  Buffer2 buffer = asyncSink.buffer;
                  long size = buffer.size;
                  // The sink is written only when the buffer holds bytes, so an empty buffer
                  // causes no write.
                  if (size > 0L) {
                     sink.write(size, buffer);
                  }
               }
            } catch (IOException e) {
               transport.onException(e);
            }

            try {
               // lets the checked IOException be caught here
               if (false) {
                  throw (IOException)null;
               }
               ByteSink sink = asyncSink.sink;
               if (sink != null) {
                  sink.close();
               }
            } catch (IOException e) {
               transport.onException(e);
            }

            try {
               Socket socket = asyncSink.socket;
               if (socket != null) {
                  socket.close();
               }
            } catch (IOException e) {
               transport.onException(e);
            }

            return;
         }
         case 4: {
            AutoScroller autoScroller = (AutoScroller)this.target;
            PopupListView targetView = autoScroller.target;
            ClampedScroller scroller = autoScroller.scroller;
            if (autoScroller.animating) {
               // A pending reset restarts the ramp at the current time; a stopTime of -1 means no
               // stop has been asked for yet.
               if (autoScroller.needsReset) {
                  autoScroller.needsReset = false;
                  long startTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                  scroller.stopTime = -1L;
                  scroller.lastTime = startTime;
                  scroller.stopValue = 0.5F;
               }

               // Scrolling ends once the ramp-down after stopTime has fully elapsed, or when
               // shouldAnimate says no.
               if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration || !autoScroller.shouldAnimate()) {
                  autoScroller.animating = false;
               } else {
                  if (autoScroller.needsCancel) {
                     autoScroller.needsCancel = false;
                     long uptimeMillis = SystemClock.uptimeMillis();
                     // Action 3 is ACTION_CANCEL, so the view drops any touch gesture in progress
                     // before the list is scrolled under it.
                     MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                     targetView.onTouchEvent(cancelEvent);
                     cancelEvent.recycle();
                  }

                  // A lastTime of 0 means the ramp was never started, so an error is reported and
                  // no delta is computed.
                  if (scroller.lastTime != 0L) {
                     long now = AnimationUtils.currentAnimationTimeMillis();
                     float value = scroller.getValueAt(now);
                     long elapsed = now - scroller.lastTime;
                     scroller.lastTime = now;
                     // The factor 4v - 4v² peaks at 1 when v is 0.5; with v = 0.5, 16 ms elapsed
                     // and a velocity of 2, the delta is 16 * 1 * 2 = 32.
                     int delta = (int)(elapsed * (value * 4.0F + -4.0F * value * value) * scroller.targetVelocity);
                     autoScroller.list.scrollListBy(delta);
                     WeakHashMap viewMap = ViewRegistry.viewMap;
                     // The runner posts itself again so that scrolling continues every animation
                     // frame until one of the stop conditions holds.
                     targetView.postOnAnimation(this);
                  } else {
                     ErrorReporter.report("Cannot compute scroll delta before calling start()");
                  }
               }
            }

            return;
         }
         case 5: {
            SettleTracker tracker = (SettleTracker)this.target;
            // Cleared first so that a later settle request can post this runner again.
            tracker.posted = false;
            BottomSheetBehavior behavior = (BottomSheetBehavior)tracker.behavior;
            SheetDragHelper dragHelper = behavior.e0;
            // While the drag helper reports that it is still settling, the target state is handed
            // back to settleTo.
            if (dragHelper != null && dragHelper.continueSettling()) {
               tracker.settleTo(tracker.targetState);
            } else if (behavior.d0 == 2) {
               behavior.I(tracker.targetState);
            }

            return;
         }
         case 6:
            try {
               ComponentActivity.access$001((ComponentActivity)this.target);
            } catch (IllegalStateException e) {
               // Only these two exact messages are swallowed; the same exception types with any
               // other message are rethrown.
               if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                  throw e;
               }
            } catch (NullPointerException e) {
               if (!TextUtils.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                  throw e;
               }
            }
            return;
         case 7: {
            RealtimeConfigClient client = (RealtimeConfigClient)this.target;
            ScheduledExecutorService executor = client.executor;
            // Nothing happens unless the client can connect; inside the backoff window it only
            // schedules a retry.
            if (client.canConnect()) {
               BackoffInfo backoff = client.metadata.getBackoffInfo();
               // Only a null check on clock; the time itself comes from System.currentTimeMillis.
               client.clock.getClass();
               long now = System.currentTimeMillis();
               if (new Date(now).before(backoff.backoffEnd)) {
                  client.retryLater();
               } else {
                  InstallationsProvider installations = (InstallationsProvider)client.installations;
                  Task idTask = installations.getIdTask();
                  Task tokenTask = installations.getTokenTask();
                  // Waits until both the id task and the token task finish, whether they succeed
                  // or fail, before chaining the connect step on the executor.
                  Task connectTask = Tasks.whenAllComplete(idTask, tokenTask)
                        .continueWithTask(executor, new ChainedCallback(client, idTask, tokenTask, 5));
                  // The follow-up runs after the connect task completes, whether it succeeded or
                  // failed.
                  Tasks.whenAllComplete(connectTask).continueWith(executor, new FocusChangeListener(13, client, connectTask));
               }
            }

            return;
         }
         case 8:
            this.runCleanupLoop();
            return;
         case 9:
            ((ThreadLocal)((DuplicateDetector)this.target).activeFlag).set(Boolean.TRUE);
            return;
         case 10: {
            TransitionEndTask task = (TransitionEndTask)this.target;
            // The view transition is ended before the callback reports completion.
            task.container.endViewTransition(task.view);
            task.callback.complete();
            return;
         }
         case 11:
            ListDispatcher.dispatch((ArrayList)this.target, 4);
            return;
         case 12:
            ((RefreshTask)this.target).owner.refresh();
            return;
         case 13:
            ((UpdateTask)this.target).owner.update();
            return;
         case 14: {
            DialogFragment fragment = (DialogFragment)this.target;
            fragment.mOnDismissListener.onDismiss(fragment.mDialog);
            return;
         }
         case 15: {
            ProgressDrawable drawable = (ProgressDrawable)this.target;
            drawable.advance(true);
            // The drawable advances one step and is then invalidated so that it redraws with the
            // new state.
            drawable.invalidateSelf();
            return;
         }
         case 16: {
            DrawerDragCallback callback = (DrawerDragCallback)this.target;
            DrawerLayout drawer = callback.drawer;
            int edgeSize = callback.dragHelper.edgeSize;
            int gravity = callback.gravity;
            int isLeft;
            // Gravity 3 is left; any other gravity value is treated as the right drawer.
            if (gravity == 3) {
               isLeft = 1;
            } else {
               isLeft = 0;
            }

            View drawerView;
            int left;
            if (isLeft != 0) {
               drawerView = drawer.e(3);
               // The peek position leaves only edgeSize pixels showing: a 300 px left drawer with
               // a 20 px edge goes to -280, while a right drawer goes to the parent's width minus
               // 20.
               left = (drawerView != null ? -drawerView.getWidth() : 0) + edgeSize;
            } else {
               drawerView = drawer.e(5);
               left = drawer.getWidth() - edgeSize;
            }

            // The slide starts only when the drawer has not yet reached the peek position from its
            // own side and drawer.h returns 0 for it.
            if (drawerView != null && (isLeft != 0 && drawerView.getLeft() < left || isLeft == 0 && drawerView.getLeft() > left) && drawer.h(drawerView) == 0) {
               DrawerParams params = (DrawerParams)drawerView.getLayoutParams();
               callback.dragHelper.smoothSlideViewTo(drawerView, left, drawerView.getTop());
               params.isPeeking = true;
               drawer.invalidate();
               // Looks up the drawer on the opposite side, right when this one is left and left
               // otherwise.
               View otherDrawer = drawer.e(gravity != 3 ? 3 : rightGravity);
               if (otherDrawer != null) {
                  drawer.c(otherDrawer, true);
               }

               if (!drawer.I) {
                  long uptimeMillis = SystemClock.uptimeMillis();
                  MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                  int childCount = drawer.getChildCount();

                  for(; index < childCount; ++index) {
                     drawer.getChildAt(index).dispatchTouchEvent(cancelEvent);
                  }

                  cancelEvent.recycle();
                  drawer.I = true;
               }
            }

            return;
         }
         case 17: {
            PopupListView listView = (PopupListView)this.target;
            listView.hoverCheck = null;
            // Clearing hoverCheck before refreshing means the drawable state is computed without
            // it.
            listView.drawableStateChanged();
            return;
         }
         case 18:
            ((DeferredAction)this.target).execute();
            return;
         case 19: {
            ScrollbarController controller = (ScrollbarController)this.target;
            ValueAnimator animator = controller.fadeAnimator;
            int state = controller.animationState;
            // State 1 cancels the running animator first; state 2 goes straight to the fade; any
            // other state leaves everything as it is.
            if (state != 1) {
               if (state != 2) {
                  return;
               }
            } else {
               animator.cancel();
            }

            controller.animationState = 3;
            // Fades from the current animated value down to 0 over 500 ms, and state 3 is set
            // first.
            animator.setFloatValues((Float)animator.getAnimatedValue(), 0.0F);
            animator.setDuration(500L);
            animator.start();
            return;
         }
         case 20:
            ((androidx.fragment.app.f)this.target).d();
            return;
         case 21: {
            androidx.fragment.app.r manager = (androidx.fragment.app.r)this.target;
            manager.x(true);
            return;
         }
         case 22: {
            Subchannel subchannel = (Subchannel)((SubchannelUpdate)this.target).subchannel;
            // The transport is captured before both fields are cleared, so the shutdown still
            // reaches it and the subchannel no longer refers to it.
            ClientTransport transport = subchannel.shutdownTransport;
            subchannel.shutdownTask = null;
            subchannel.shutdownTransport = null;
            transport.shutdown(ErrorInfo.UNAVAILABLE.withDescription("InternalSubchannel closed transport due to address change"));
            return;
         }
         case 23: {
            ItemDragHelper helper = (ItemDragHelper)this.target;
            if (helper.selected != null) {
               long now = System.currentTimeMillis();
               long startTime = helper.dragScrollStartTime;
               // Long.MIN_VALUE marks that no drag scroll is under way, so the elapsed time is 0.
               long elapsed = startTime != Long.MIN_VALUE ? now - startTime : noElapsed;
               RecyclerView.LayoutManager layoutManager = helper.recyclerView.getLayoutManager();
               // The rect is created once and reused on every frame.
               if (helper.tmpRect == null) {
                  helper.tmpRect = new Rect();
               }

               View itemView = helper.selected.itemView;
               Rect rect = helper.tmpRect;
               RecyclerView attached = layoutManager.b;
               if (attached == null) {
                  rect.set(0, 0, 0, 0);
               } else {
                  rect.set(attached.O(itemView));
               }

               int scrollX;
               // Horizontal overshoot is negative past the left padding while dragging left and
               // positive past the right edge while dragging right; for example, a start of 10, dx
               // of -30, rect left 0 and left padding 8 give -28.
               if (layoutManager.d()) {
                  int curX = (int)(helper.selectedStartX + helper.dx);
                  scrollX = curX - helper.tmpRect.left - helper.recyclerView.getPaddingLeft();
                  float dx = helper.dx;
                  // Dragging left without overshoot, or not moving at all, sets the value to 0; a
                  // right drag keeps only a positive overshoot.
                  if (!(dx < 0.0F) || scrollX >= 0) {
                     if (!(dx > 0.0F)) {
                        scrollX = 0;
                     } else {
                        scrollX = helper.selected.itemView.getWidth() + curX + helper.tmpRect.right - (helper.recyclerView.getWidth() - helper.recyclerView.getPaddingRight());
                        if (scrollX <= 0) {
                           scrollX = 0;
                        }
                     }
                  }
               } else {
                  scrollX = 0;
               }

               // Vertical overshoot goes into index by the same rule, using the top and bottom
               // padding.
               if (layoutManager.e()) {
                  int curY = (int)(helper.selectedStartY + helper.dy);
                  int topDiff = curY - helper.tmpRect.top - helper.recyclerView.getPaddingTop();
                  float dy = helper.dy;
                  if (dy < 0.0F && topDiff < 0) {
                     index = topDiff;
                  } else if (dy > 0.0F) {
                     int bottomDiff = helper.selected.itemView.getHeight() + curY + helper.tmpRect.bottom - (helper.recyclerView.getHeight() - helper.recyclerView.getPaddingBottom());
                     if (bottomDiff > 0) {
                        index = bottomDiff;
                     }
                  }
               }

               // Each nonzero overshoot is scaled by the callback, which is given the elapsed drag
               // scroll time.
               int scrollBy = scrollX != 0
                     ? helper.callback.interpolateOutOfBoundsScroll(helper.recyclerView, helper.selected.itemView.getWidth(), scrollX, helper.recyclerView.getWidth(), elapsed)
                     : scrollX;
               if (index != 0) {
                  index = helper.callback.interpolateOutOfBoundsScroll(helper.recyclerView, helper.selected.itemView.getHeight(), index, helper.recyclerView.getHeight(), elapsed);
               }

               // When there is no overshoot on either axis, the start time returns to its sentinel
               // and the runner is not posted again.
               if (scrollBy == 0 && index == 0) {
                  helper.dragScrollStartTime = Long.MIN_VALUE;
               } else {
                  // The start time is recorded only at the first scrolling frame, so elapsed keeps
                  // growing while the scroll lasts.
                  if (helper.dragScrollStartTime == Long.MIN_VALUE) {
                     helper.dragScrollStartTime = now;
                  }

                  helper.recyclerView.scrollBy(scrollBy, index);
                  RecyclerView.ViewHolder selected = helper.selected;
                  if (selected != null) {
                     helper.moveIfNecessary(selected);
                  }

                  // A pending scrollRunnable is removed before this runner is posted for the next
                  // frame, so two scroll callbacks are not queued at once.
                  helper.recyclerView.removeCallbacks(helper.scrollRunnable);
                  View recyclerView = helper.recyclerView;
                  WeakHashMap viewMap = ViewRegistry.viewMap;
                  recyclerView.postOnAnimation(this);
               }
            }

            return;
         }
         case 24: {
            SampleBuffer[] buffers = ((ProgressiveSource)this.target).sampleQueues;
            int length = buffers.length;

            // Each buffer is reset, and any session it holds is released and cleared together with
            // its format; an empty array does nothing.
            for(; index < length; ++index) {
               SampleBuffer buffer = buffers[index];
               buffer.reset(true);
               SchemaFactory session = buffer.session;
               if (session != null) {
                  session.release(buffer.eventDispatcher);
                  buffer.session = null;
                  buffer.format = null;
               }
            }

            return;
         }
         case 25:
            ((ConnectionManager)((ChannelRef)this.target).channel).exitIdle();
            return;
         case 26: {
            ConnectionManager manager = ((ConnectionHolder)this.target).manager;
            manager.scheduler.reset();
            // The scheduler is always reset, but a new connection is requested only while the
            // manager is active.
            if (manager.active) {
               manager.balancer.requestConnection();
            }

            return;
         }
         case 27: {
            Subchannel subchannel = ((ChannelShutdownTask)this.target).subchannel;
            ErrorInfo status = ConnectionManager.SHUTDOWN_STATUS;
            // The shutdown runs on the subchannel's sync context with the shared shutdown status,
            // not on the thread that runs this runner.
            subchannel.syncContext.execute(new KillableRunnable(subchannel, status, 0));
            return;
         }
         case 28: {
            LimitIncrease increase = (LimitIncrease)this.target;
            long observed = increase.observed;
            // Doubles the limit, but when 2 * observed overflows to a negative number, max keeps
            // observed; for example, 100 becomes 200.
            long max = Math.max(2L * observed, observed);
            AdaptiveLimit limit = (AdaptiveLimit)increase.limit;
            // compareAndSet only succeeds if no other thread changed the value since observed was
            // read, so concurrent runs double it once, and only a success is logged.
            if (limit.value.compareAndSet(observed, max)) {
               AdaptiveLimit.logger.log(Level.WARNING, "Increased {0} to {1}", new Object[]{limit.name, Long.valueOf(max)});
            }

            return;
         }
         default: {
            HttpTransport transport = (HttpTransport)this.target;
            // The reader task is handed to the executor before the stream limit changes.
            transport.executor.execute(transport.readerTask);
            // The limit is lifted and pending streams are started under the transport lock, so
            // other code holding that lock sees both steps together.
            synchronized(((HttpTransport)this.target).lock) {
               HttpTransport locked = (HttpTransport)this.target;
               locked.maxConcurrentStreams = Integer.MAX_VALUE;
               locked.startPendingStreams();
            }

            return;
         }
      }
   }
}
