package com.velsavia;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

/**
 * Closes the first dialog that shows with its window's close control, as a user does who closes it instead of pressing a button.
 */
public class DialogCloser
{
	/**
	 * Starts a daemon thread that waits for a dialog to show and then asks the dialog to close.
	 */
	public static void closeTheFirstDialog()
	{
		// The thread polls every 100 ms. It stops after closing one dialog or when interrupted.
		final Thread closer = new Thread(() ->
		{
			while (true)
			{
				for (final Window window : Window.getWindows())
					if (window instanceof Dialog && window.isShowing())
					{
						// The event is handled on the event thread, and the dialog's own close
						// handling decides what follows.
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
						return;
					}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// As a daemon, a closer still waiting does not keep the JVM alive.
		closer.setDaemon(true);
		closer.start();
	}

	/**
	 * Runs the main method of the class named first with the other arguments, and closes its first dialog.
	 *
	 * @param args the class name, then its arguments.
	 * @throws Exception if the class or its main method could not be run.
	 */
	public static void main(final String[] args) throws Exception
	{
		// The closer starts first so it is already watching when a modal dialog blocks main.
		closeTheFirstDialog();
		// The Object cast passes the array as the single argument rather than spreading it as
		// varargs. args[0] must be present.
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

} // class DialogCloser
