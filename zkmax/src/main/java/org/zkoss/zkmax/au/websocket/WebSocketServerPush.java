package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.Scheduler;
import org.zkoss.zk.ui.sys.ServerPush;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zkmax.ui.comet.CometServerPush;

/**
 * An implementation of {@link ServerPush} used with Web Socket.
 *
 * @see org.zkoss.zk.ui.sys.DesktopCtrl#enableServerPush
 * @see CometServerPush
 */
public class WebSocketServerPush implements ServerPush {
	private static final Logger log = LoggerFactory.getLogger(WebSocketServerPush.class);

	/**
	 * Marks a waiter that gave up; wakePending skips notifying it.
	 */
	private static final int GIVEUP = -99;

	private Desktop _desktop;
	/** The thread that has been activated. */
	private ThreadInfo _active;
	/** List of pending threads (ThreadInfo). */
	private final List<ThreadInfo> _pending = new LinkedList<ThreadInfo>();
	private WebSocketEndPoint _webSocketEndpoint;
	private RequestWrapper _request;
	/**
	 * True when the connection can be handed to a new thread; cleared while one thread holds it.
	 */
	private boolean _ready; //Ready for next write operation.
	
	//Marks the connection ready and hands it to the first pending thread, if any
	public void setReady(boolean ready) {
    	// Set outside the lock; the pending check below must hold _pending to avoid racing with
    	// activate.
    	_ready = ready;
   		if (_ready) {
   			synchronized(_pending) {
       			if (!_pending.isEmpty()) {
       				// The connection goes straight to the first waiter instead of staying ready.
       				_ready = false;
       				final ThreadInfo info = _pending.remove(0);
       				synchronized(info) {
       					info.setActive(null);
       					info.notify();
       				}
       			}
       		}
    	}
    	
    }

	protected void setWebSocketConnectionInfos(WebSocketEndPoint webSocketEndpoint, HttpServletRequest request) {
		_webSocketEndpoint = webSocketEndpoint;
    	if (webSocketEndpoint == null) {
    		_request = null;
    	} else {
    		_request = new RequestWrapper(request, null);
    		//Activate it for startup
    		setReady(true);

    		// An echo makes the client reply, triggering already scheduled server-push work.
    		if (((DesktopCtrl)_desktop).scheduledServerPush()) {
    			try {
        			_webSocketEndpoint.sendText("$ZKWS_ECHO$");
    			} catch (IOException e) {
    				log.warn("Message not sent: ", e);
    			}
    		}
    	} 
	}

	//-- ServerPush --//
	public boolean isActive() {
		return _active != null && _active._nActive > 0;
	}
	public void start(Desktop desktop) {
		//Fall back to comet server push for IE 7/8/9
		final Double ieVersion = desktop.getExecution().getBrowser("ie");
		// Older IE lacks WebSocket support, so this push replaces itself with comet and returns
		// early.
		if(ieVersion != null && ieVersion < 10){
			//ie 7~9 disable server push
			desktop.enableServerPush(false);
			((DesktopCtrl)desktop).enableServerPush(new CometServerPush());
			return;
		}		
		
		_desktop = desktop;
		
		WebSocketEndPoint wsep = (WebSocketEndPoint)desktop.getStorage().getItem("org.zkoss.zkmax.au.websocket.WebSocketServerPush");
		if(wsep != null){
			if(_webSocketEndpoint == null){
				setWebSocketConnectionInfos(wsep, (HttpServletRequest)desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest"));
			}
			// set ws server push instance to wsep
			wsep.setWebSocketServerPush(this);
		}
	}
	public void stop() {
		if (_webSocketEndpoint == null) {
            log.warn("Ignored: Sever-push not started");
			return;
		}
		wakePending();
	}
	public void resume() {
		if (_desktop == null) throw new IllegalStateException("ServerPush cannot be resumed without desktop, or has been stopped!call #start(desktop)} instead");
	}
	
	public <T extends Event> void schedule(EventListener<T> listener, T event, Scheduler<T> scheduler) {
		scheduler.schedule(listener, event);

    	if (_webSocketEndpoint != null) {
    		try {
    			_webSocketEndpoint.sendText("$ZKWS_ECHO$");
    		} catch (IOException e) {
    			log.warn("Message not sent: ", e);
    		}
    	}
	}
	
	@Override
	public void onPiggyback() {
	}
	public boolean activate(long timeout)
	throws InterruptedException, DesktopUnavailableException {
		final Thread curr = Thread.currentThread();
		// Nested activation from the same thread only raises the counter; deactivate must be
		// called equally often.
		if (_active != null && _active._thread.equals(curr)) {
			++_active._nActive;
			if (log.isDebugEnabled()) log.debug("Re-activate");
			return true; //re-activate
		}

		final ThreadInfo info = new ThreadInfo(curr);
		synchronized(_pending) {
			//_desktop might be set to null
			if (_desktop != null) {
				// The connection is claimed only when nobody waits, keeping first-come order.
				if (_webSocketEndpoint != null && _pending.isEmpty() && _ready) {
					_ready = false;
					info.setActive(null);
				} else {
					_pending.add(info);
				}
			}
		}

		//0. check activation timeout for waiting Websocket Connection
		if (checkConnectionReady(info, timeout) == false) {
			return false;
		}
		if (_desktop == null) { //check desktop is NULL
			throw new DesktopUnavailableException("Stopped");
		}
		//1. Remove request attributes
		_request.removeAllAttributes();
		//2. Create Execution
		final Execution exec = new ExecutionImpl(null, _request, null, _desktop, null);
		info.setActive(exec);
		
		//Initial ZK Runtime thread local
		org.zkoss.zkex.rt.Runtime.init(_desktop);

		//onActivate
		_active = info;
		((WebAppCtrl)_desktop.getWebApp()).getUiEngine().beginUpdate(_active._exec);

		return true;
	}
	/**
	 * Ends the update only when the outermost activation ends; returns true only if stop was
	 * requested then.
	 */
	public boolean deactivate(boolean stop) {
		boolean stopped = false;
		if (_active != null && Thread.currentThread().equals(_active._thread)
		&& --_active._nActive <= 0) {
			//active
			final Execution exec = _active._exec;
			_active._exec = null;
			_active._nActive = 0;
			_active = null;

			if (exec != null) {
				try {
					((WebAppCtrl)_desktop.getWebApp()).getUiEngine().endUpdate(exec);
				} catch (Throwable ex) {
					log.warn("Ignored error", ex);
				}
			}

    		if (_webSocketEndpoint == null) {
    			log.warn("Websocket connection is closed");
    		} else {
    			try {
        			// The echo makes the client answer with ready, which frees the connection for
        			// the next pending thread.
        			_webSocketEndpoint.sendText("$ZKWS_ECHO$");
    			} catch (IOException e) {
    				log.warn("Message not sent: ", e);
    			}
    		}

    		if (stop) {
				// A null desktop tells waiting threads in checkConnectionReady the push is
				// stopped.
				_desktop = null; //save memory and signal disposed
				wakePending();
				stopped = true;
    		}
		}
		return stopped;
	}

	/**
	 * Wakes up all pending threads and clears the pending list.
	 */
	protected void wakePending() {
		//Must synchronize _pending before _info (the same order as setReady)
		synchronized(_pending) {
			for (ThreadInfo info: _pending) {
				synchronized(info) {
					if (info._nActive == GIVEUP)
						continue; //ignore

					info.notify();
				}
			}
			_pending.clear();
		}
	}

	/** A place holder of information about a thread that might use
	 * server push.
	 */
	private static class ThreadInfo {
		private Thread _thread;
		/** The counter of activation. */
		private int _nActive;
		private Execution _exec;

		private ThreadInfo(Thread thread) {
			_thread = thread;
		}
		private void setActive(Execution exec) {
			_nActive = 1;
			_exec = exec;
		}

		public String toString() {
			return "[" + _thread + ',' + _nActive + ']';
		}
	}
	
	/**
	 * Checks whether the Connection is ready or not for WS.
	 * @param info
	 * @param timeout
	 * @return true if ready, false if timed out
	 * @throws InterruptedException
	 */
	private boolean checkConnectionReady(ThreadInfo info, long timeout) throws InterruptedException {
		boolean awaitConnection = false;
		if (_webSocketEndpoint == null) {
			awaitConnection = true;
		}
		
		boolean loop;
		do {
			loop = false;
			boolean bTimeout = false, bDead = false, interrupted = false;
				try {
					synchronized(info) {
						if (awaitConnection ? _webSocketEndpoint == null : info._nActive == 0) {
							// A non-positive timeout waits in 10-minute slices and loops until
							// ready or the desktop dies.
							info.wait(timeout <= 0 ? 10*60*1000: timeout); //wait 10 minutes if no timeout is given
						}
						
						if (awaitConnection ? _webSocketEndpoint == null : info._nActive == 0) {
							bTimeout = timeout > 0;
							bDead = _desktop == null || !_desktop.isAlive();
							if (bTimeout || bDead) {
								// GIVEUP keeps a late notify from treating this thread as active.
								info._nActive = GIVEUP;
								if (bDead) {//killed
									throw new DesktopUnavailableException("Stopped");
								}
								return false; //timeout
							}
							
							if (log.isDebugEnabled()) log.debug("Executions.activate() took more than 10 minutes");
							loop = true; //more wait
						}
					}
				} catch (InterruptedException e) {
					interrupted = true;
					throw e;

				} finally {
					// A waiter that leaves early is removed so setReady never hands the connection
					// to it.
					if (bTimeout || bDead || interrupted) {
						synchronized(_pending) {
							_pending.remove(info);
						}
					}
				}
		} while (loop);
		return true;
	}
}
