package com.pelviza.workbench.remoteConsole.ui;

import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * <p>
 * The console manager sends the console specific notifications.
 */
public class ConsoleManager {

	/**
	 * The notifier used to notify the listeners.
	 * 
	 */
	class PropertyNotifier implements ISafeRunnable {

		/**
		 * These fields change for each listener, so a notifier serves one event.
		 * firePropertyChange creates a new one every time.
		 */
		private IPropertyChangeListener fListener;
		private PropertyChangeEvent fEvent;

		/**
		 * @see ISafeRunnable#handleException(Throwable)
		 */
		public void handleException(Throwable e) {
			// The exception is logged, not rethrown, so one failing listener does not stop the
			// others.
			IStatus status = new Status(
			    IStatus.ERROR,
			    "com.pelviza.workbench.remoteConsole", 120, "Exception occurred during console property change notification.", e); //$NON-NLS-1$ //$NON-NLS-2$
			RemoteConsolePlugin.getDefault().getLog().log(status);
		}

		/**
		 * @see ISafeRunnable#run()
		 */
		public void run() throws Exception {
			fListener.propertyChange(fEvent);
		}

		public void notify(PropertyChangeEvent event) {
			if (fListeners == null) {
				return;
			}
			// getListeners returns a snapshot. Listeners added or removed during this round do not
			// affect it.
			Object[] copiedListeners = fListeners.getListeners();

			fEvent = event;
			for (int i = 0; i < copiedListeners.length; i++) {
				fListener = (IPropertyChangeListener) copiedListeners[i];
				SafeRunner.run(this);
			}
			// Drops the last listener reference once the round ends.
			fListener = null;
		}
	}

	/**
	 * The registered listeners
	 */
	private ListenerList fListeners;

	/**
	 * Creates a new property announcer.
	 */
	public ConsoleManager() {
		super();
	}

	/**
	 * Adds the given listener to this announcer. Has no effect if an identical
	 * listener is already registered.
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Created lazily. With identity comparison, equal but distinct listener objects are each
		// registered.
		if (fListeners == null)
			fListeners = new ListenerList(ListenerList.IDENTITY);
		fListeners.add(listener);
	}

	/**
	 * Removes the given listener from this announcer. Has no affect if an
	 * identical listener is not registered.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		if (fListeners != null)
			fListeners.remove(listener);
	}

	/**
	 * Performs a shutdown of this manager. All listeners are removed from the
	 * list of property listeners
	 */
	public void shutdown() {
		// Only empties the list. Later adds still work.
		if (fListeners != null)
			fListeners.clear();
	}

	/**
	 * Notifies any registered listeners that a property of the given source has
	 * just changed value from the <code>oldValue</code> to the
	 * <code>newValue</code>. Has no effect if there are no listeners
	 * registered.
	 * 
	 * @param source
	 *            The source of the changed property
	 * @param property
	 *            The name of the changed property
	 * @param oldValue
	 *            The value of the property before the change occurred
	 * @param newValue
	 *            The value of the property after the change occurred
	 */
	public void firePropertyChange(Object source, String property, Object oldValue, Object newValue) {
		// With no listeners ever added, no event object is built.
		if (fListeners == null)
			return;
		PropertyNotifier notifier = new PropertyNotifier();
		notifier.notify(new PropertyChangeEvent(source, property, oldValue, newValue));
	}
}
