package com.pelviza.workbench.ui.remoteConsole.view;

import com.pelviza.lxnetes.internal.RemoteCommandLauncher;
import com.pelviza.workbench.remoteConsole.RemoteConsolePlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of the Remote Console Factory. Creates new Remote Console views
 * or chooses one previously connected and adds properly. Also updates the last
 * Remote Console used. Keeps a list of the open Remote Console views.
 * 
 */
public class RemoteConsoleFactory implements IPropertyChangeListener {
  /**
   * View ID of the Remote Console view
   */
  private static final String RESID = "com.pelviza.workbench.remoteConsole.views.remoteConsole.RemoteConsoleView";

  /**
   * Base name used to generate secondary IDs for new Remote Console views
   */
  private static final String RE_CON_NAME = "Remote Console View";

  /**
   * Window the perspective listener was added to, if any.
   */
  private IWorkbenchWindow listenerWindow;

  /**
   * Open Remote Console views mapped to their secondary IDs.
   */
  static HashMap<RemoteConsole, String> openConsoles;

  /**
   * Commands waiting to be run in a console, keyed by the console secondary ID.
   */
  static HashMap<String, String> consoleCommands;

  /**
   * The last created console. Used to reuse the last view automatically when asked
   */
  private RemoteConsole lastConsole;

  /**
   * Perspective Listener for Remote Console Factory
   */
  IPerspectiveListener2 perspectiveListener = new IPerspectiveListener2() {
    // Set while a perspective reset is being reported. Views hidden by a reset keep their
    // connection and their map entry. It stays true until a change of another kind arrives.
    boolean reset = false;

    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
      // Every tracked console is first shown in the activated perspective. The map is then rebuilt
      // from the active page, and views that are not connected are hidden again.
      String[] secondaryIDs = getConsoleSecondaryIDs();
      for (int i = 0; i < secondaryIDs.length; i++) {
        showConsole(page, secondaryIDs[i]);
      }
      updateOpenConsoles();

      secondaryIDs = getConsoleSecondaryIDs();

      for (int i = 0; i < secondaryIDs.length; i++) {
        IViewReference ref = page.findViewReference(RESID, secondaryIDs[i]);
        RemoteConsole console = (RemoteConsole) ref.getView(true);
        if (console != null) {
          if (!console.isConnect()) {
            page.hideView(ref);
          }
        }
      }
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
        String changeId) {
      if ((changeId == IWorkbenchPage.CHANGE_RESET) || (changeId == IWorkbenchPage.CHANGE_RESET_COMPLETE)) {
        reset = true;
      }
      else {
        reset = false;
      }
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
        IWorkbenchPartReference partRef, String changeId) {
      // A console hidden by the user is disconnected and dropped from openConsoles, so
      // getRemoteConsole will not hand it out again.
      if (!reset && changeId.equals(IWorkbenchPage.CHANGE_VIEW_HIDE)) {
        if (partRef instanceof IViewReference) {
          if (((IViewReference) partRef).getId().equals(RESID)) {
            RemoteConsole c = (RemoteConsole) ((IViewReference) partRef).getView(true);
            if (c.isConnect()) {
              c.disconnect();
            }
            if (openConsoles.containsKey(c)) {
              openConsoles.remove(c);
            }
          }
        }
      }
    }
  };

  /**
   * Default constructor for the {@link RemoteConsoleFactory}.
   */
  public RemoteConsoleFactory() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      window.addPerspectiveListener(perspectiveListener);
      listenerWindow = window;
    }
    // The static maps are filled before this factory registers for console events, because
    // propertyChange reads both. They are shared by every factory instance, and this constructor
    // clears any existing queued commands.
    updateOpenConsoles();
    initializeConsoleCommands();
    RemoteConsolePlugin.getDefault().getConsoleManager().addPropertyChangeListener(this);
  };

  /**
   * Shows the Remote Console view with the given secondary ID, opening it if needed.
   * @param page
   * @param secondaryID
   */
  private void showConsole(IWorkbenchPage page, String secondaryID) {
    IViewReference viewRef = page.findViewReference(RESID, secondaryID);
    if (viewRef == null) {
      try {
        page.showView(RESID, secondaryID, IWorkbenchPage.VIEW_ACTIVATE);
      }
      catch (PartInitException e) {
        RemoteConsolePlugin.logError(null, e);
      }
    }
    else {
      // getView(true) restores the view part if it has not been created yet, so bringToTop gets a
      // real view.
      page.bringToTop(viewRef.getView(true));
    }
  }

  /**
   * Get a Remote Console view to be used. Chooses an unconnected view, or a
   * connected one whose launched process is no longer running (disconnecting it),
   * or creates a new view if all views already opened are in use.
   * 
   * @return A Remote Console to be used. null if there is no active workbench
   * window or page, or if the new view can't be opened.
   * 
   */
  private RemoteConsole getRemoteConsole() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      IWorkbenchPage page = window.getActivePage();
      if (page != null) {
        try {
          String[] secondaryIDs = getConsoleSecondaryIDs();
          // Views are tried in HashMap order, which is unspecified, so which free view gets reused
          // is not predictable.
          for (int i = 0; i < secondaryIDs.length; i++) {
            IViewReference viewRef = page.findViewReference(RESID, secondaryIDs[i]);
            if (viewRef != null) {
              IViewPart view = viewRef.getView(true);
              // A connected view is reused only if its child PID no longer appears in the remote
              // "pidof" output. This opens a remote connection for each connected view.
              if (((RemoteConsole) view).isConnect()) {
                String[] list = getListofPIDs(((RemoteConsole) view).getProgramName(),
                    ((RemoteConsole) view).getIP(), ((RemoteConsole) view).getPort(),
                    ((RemoteConsole) view).getPrompt(), ((RemoteConsole) view).getUser(),
                    ((RemoteConsole) view).getPassword(), 5);
                boolean found = false;
                for (int j = 0; j < list.length; j++) {
                  if (list[j].equals(((RemoteConsole) view).getChildProcessPID().toString())) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  ((RemoteConsole) view).disconnect();
                  page.bringToTop(view);
                  return (RemoteConsole) view;
                }
              }
              else {
                page.bringToTop(view);
                return (RemoteConsole) view;
              }
            }
          }
          // if there was no free one. Create new one
          String secondaryId = generateUniqueRemoteConsoleSecondaryIDFrom(RE_CON_NAME);
          IViewPart view = page.showView(RESID, secondaryId,
              IWorkbenchPage.VIEW_ACTIVATE);
          // Registered at once so that getSecondaryID finds the new view when openConsole queues
          // its command and when the connect event arrives.
          addOpenConsole(secondaryId, (RemoteConsole) view);
          return (RemoteConsole) view;
        }
        catch (PartInitException e) {
          RemoteConsolePlugin.logError(null, e);
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @param baseID Base name to generate the secondary ID
   * @return a secondary ID not used by any open Remote Console
   */
  private String generateUniqueRemoteConsoleSecondaryIDFrom(String baseID) {
    int index = 1;
    int length = baseID.length();
    int copyIndex = baseID.lastIndexOf(" ("); //$NON-NLS-1$
    // Needs at least one character between " (" and the closing ")". For example, "Foo (3)" gives
    // base "Foo" and starting index 3.
    if (copyIndex > -1 && (length > copyIndex + 2) && baseID.charAt(length - 1) == ')') {
      String trailer = baseID.substring(copyIndex + 2, length - 1);
      if (isNumber(trailer)) {
        try {
          // An all-digit trailer too large for an int throws here. The index then stays 1 and the
          // base keeps its suffix, because the substring assignment is skipped.
          index = Integer.parseInt(trailer);
          baseID = baseID.substring(0, copyIndex);
        }
        catch (NumberFormatException e) {
        }
      }
    }

    String newID = baseID;
    // Returns the base unchanged if it is unused. Otherwise it tries "base (1)", "base (2)", and
    // so on. For example, with "Remote Console View" and "Remote Console View (1)" taken, the
    // result is "Remote Console View (2)".
    for (StringBuffer buffer = null; isExistingRemoteConsoleSecondaryID(newID); newID = buffer.toString()) {
      buffer = new StringBuffer(baseID);
      buffer.append(" ("); //$NON-NLS-1$
      buffer.append(String.valueOf(index));
      index++;
      buffer.append(')');
    }
    return newID;
  }

  /**
   * Checks if a String is a number.
   * @param string The String to be evaluated
   * @return boolean to check if the String is a number value
   */
  private boolean isNumber(String string) {
    int numChars = string.length();
    if (numChars == 0) {
      return false;
    }
    for (int i = 0; i < numChars; i++) {
      // Character.isDigit also accepts non-ASCII digits, which Integer.parseInt also understands.
      if (!Character.isDigit(string.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if the secondaryID for a Remote Console already exists
   * @param id The secondaryID to be checked
   * @return boolean indicating if the secondaryID is already used
   */
  public boolean isExistingRemoteConsoleSecondaryID(String id) {
    String[] consoleID = getConsoleSecondaryIDs();
    int index = 0;
    // Null entries, from views opened without a secondary ID, never match.
    while ((index < consoleID.length)
        && (consoleID[index] == null || !consoleID[index].equals(id))) {
      index++;
    }
    if (index == consoleID.length) {
      return false;
    }
    return true;
  }

  /**
   * Stores the last Remote Console launched.
   * 
   * @param console
   */
  private void setLastLaunched(RemoteConsole console) {
    lastConsole = console;
  }

  /**
   * Returns the last console launched from the Remote Console Factory.
   * 
   * @return the last launched Remote Console
   */
  public RemoteConsole getLastLaunched() {
    return lastConsole;
  }

  /**
   * Factory method to create a new Remote Console View. It gets the View from
   * the list of existing ones, tries to connect according to the parameters
   * and sets the specific application for that View. Returns the ID of the View.
   * 
   * @param config
   * @param program
   * @param IP
   * @param port
   * @param prompt
   * @param command
   * @param user
   * @param password
   * @param useTerminal
   * @param isDebugging
   * @param timeout
   * @return the secondary ID of the Console to start an Application
   */
  public String openConsole(ILaunchConfiguration config, String program, String IP, int port,
      String prompt, String command, String user, String password, boolean useTerminal,
      boolean isDebugging, int timeout) {
    RemoteConsole console = getRemoteConsole();
    String secondaryId = null;
    if (console != null) {
      setLastLaunched(console);
      secondaryId = console.getViewSite().getSecondaryId();
      console.useAsIO(useTerminal);
      console.setDebugging(isDebugging);
      console.setSerialConsole(false);
      console.setApplicationName(config.getName(), program);
      console.connectTelnet(IP, port, prompt, user, password, timeout);
      // The command is stored under the console's secondary ID and run by propertyChange once the
      // console reports "consoleConnected".
      addConsoleCommand(getSecondaryID(console), command);
    }
    return secondaryId;
  }

  /**
   * Factory method to create a new Remote Console View. It gets the View from
   * the list of existing ones, tries to connect according to the parameters
   * and sets the specific application for that View. Returns the ID of the View.
   * Used for serial consoles
   * 
   * @param config
   * @param program
   * @param localPort
   * @param baudrate
   * @param prompt
   * @param command
   * @param IP
   * @param port
   * @param useTerminal
   * @param isDebugging
   * @return the secondary ID of the Console to start an Application
   */
  public String openConsole(ILaunchConfiguration config, String program, String localPort,
      String baudrate, String prompt, String command, String IP, int port, boolean useTerminal,
       boolean isDebugging) {
    RemoteConsole console = getRemoteConsole();
    String secondaryId = null;
    if (console != null) {
      setLastLaunched(console);
      secondaryId = console.getViewSite().getSecondaryId();
      console.useAsIO(useTerminal);
      console.setDebugging(isDebugging);
      console.setSerialConsole(true);
      // With no command to queue, the console is told to show the command instead.
      if (command == null) {
        console.setShowCommand(true);
      }
      console.setApplicationName(config.getName(), program);
      console.setIPandPort(IP, port);
      console.connectSerial(localPort, baudrate, "8", "None", "1", "None", prompt);
      addConsoleCommand(getSecondaryID(console), command);
    }
    return secondaryId;
  }

  /**
   * Disconnects a Remote Console with its secondary ID
   * @param secondaryId
   */
  public void disconnectConsole(String secondaryId) {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      IWorkbenchPage page = window.getActivePage();
      if (page != null) {
        IViewReference view = page.findViewReference(RESID, secondaryId);
        if (view != null) {
          // getView(false) does not restore a view that has not been created yet. Such a view
          // returns null and is left alone.
          RemoteConsole console = (RemoteConsole) view.getView(false);
          if (console != null && console.isConnect()) {
            console.disconnect();
          }
        }
      }
    }
  }

  private int getChildPid(String program, String IP, int port, String prompt,
      String user, String password, int min, int retries) {
    return getChildProcessPid(program, IP, port, prompt, user, password, min, retries);
  }

  /**
   * Gets one of the PIDs for the program name running in the remote server.
   * There can be more than one some times (a child and one start-up process or
   * several children), so it is returning one PID from the list of the real PIDs.
   * <p>
   * <li> If the min is -1, the first PID of the list is returned. </li>
   * <li> If the min is -2, the last PID of the list is returned. </li>
   * <li> Any other value is taken as a PID present in the list; the first PID
   * greater than it, searching backwards from its position, is returned, or min
   * itself if there is none. </li>
   * 
   * @param programName
   * @param IP
   * @param port
   * @param prompt
   * @param user
   * @param password
   * @param min
   * @param retries
   * @return the PID number, -1 if none was found
   * 
   */
  private int getChildProcessPid(String programName, String IP, int port, String prompt,
      String user, String password, int min, int retries) {
    int PID = -1;
    String[] list = getListofPIDs(programName, IP, port, prompt, user, password, retries);
    if (list.length == 0){
      return PID;
    }
    if (min == -1){
      return Integer.parseInt(list[0]);
    }
    if (min == -2){
      return Integer.parseInt(list[list.length-1]);
    }
    // find the min position
    int minIndex = -1;
    // Min is expected to be one of the listed PIDs. The backward walk then returns the first
    // greater PID found before its position, or min itself if there is none.
    for (int i = 0; i < list.length; i++){
      if (min == Integer.parseInt(list[i])){
        minIndex = i;
        break;
      }
    }
    // The earlier process is gone: step past the oldest listed PID instead.
    if (minIndex == -1) minIndex = list.length - 1;
    PID = Integer.parseInt(list[minIndex]);
    for (int i = minIndex; i > -1; i--){
      if (PID < Integer.parseInt(list[i])){
        return Integer.parseInt(list[i]);
      }
    }
    return PID;
  }

  /**
   * Queries the remote server for programName through a remote command connection.
   * Returns a String array with the all the PIDs found for a certain program name.
   * 
   * @param programName
   * @return the PIDs found, an empty array if none
   */
  private String[] getListofPIDs(String programName, String IP, int port, String prompt,
      String user, String password, int retries) {
    String error = null;
    String GETPIDCMD = new StringBuilder("pidof ").append(programName).toString();
    String pids[] = new String[0];
    String answer = ""; //$NON-NLS-1$
    if ((programName != null) && (IP != null)) {
      do{
        RemoteCommandLauncher launcher;
        boolean requiresLogPass = ((user != null) && (password != null));
        if (requiresLogPass){
          launcher = RemoteCommandLauncher.connect(IP, port, requiresLogPass, user, password,
              prompt, 3);
        }
        else {
          launcher = RemoteCommandLauncher.connect(IP, port, prompt, 3);
        }
        if (launcher.isConnected()) {
          if (launcher.sendCommand(GETPIDCMD, 3000)) {
            answer = launcher.getAnswer().trim();
            error = null;
          }
          else {
            error = launcher.getErrorMessage();
          }
        }
        else {
          error = launcher.getErrorMessage();
        }
        launcher.disconnect();
        if (answer != null) {
          // needed for the case when the query answer remains in more than one line.
          StringTokenizer toc = new StringTokenizer(answer.trim(), "\n"); //$NON-NLS-1$
          if (toc.countTokens() >= 1) {
            answer = toc.nextToken();
          }
          if (answer != null) {
            toc = new StringTokenizer(answer.trim(), " "); //$NON-NLS-1$
            if (toc.countTokens() >= 1) {
              pids = new String[toc.countTokens()];
              for (int i=0; i < pids.length; i++) {
                pids[i] = toc.nextToken().trim();
              }
            }
          }
        }
      }
      while (pids.length <= 0 && --retries > 0);
      // An error dialog is shown only when every attempt was used up and the last one failed. A
      // starting retries of 0 or less ends at -1, so no dialog is shown.
      if (retries == 0 && error != null && error.length()>0) {
        showError(error);
      }
    }
    return pids;
  }

  /**
   * Gets all secondary IDs (String) of all Remote Console views including
   * the not active ones
   * @return a String array with all IDs
   */
  private String[] getConsoleSecondaryIDs() {
    // Built lazily on first use. An empty map is returned as an empty array, never null.
    if (openConsoles == null) {
      updateOpenConsoles();
    }
    if (openConsoles.size() > 0) {
      Collection<String> c = openConsoles.values();
      String[] sid = new String[c.size()];
      return c.toArray(sid);
    }
    return new String[0];
  }

  /**
   * Get the secondary ID of the given RemoteConsole
   * @param console the Remote Console
   * @return the secondary ID (String)
   */
  public String getSecondaryID(RemoteConsole console) {
    if (openConsoles != null && openConsoles.size() == 0) {
      getConsoleSecondaryIDs();
    }
    if (openConsoles != null && openConsoles.size() > 0) {
      // Returns null for a console that is not in the map.
      return openConsoles.get(console);
    }
    return null;
  }

  /**
   * Adds a certain Remote Console view identified by its secondaryID to the list
   * of open views by this client
   * @param secondaryID
   * @param console
   */
  private void addOpenConsole(String secondaryID, RemoteConsole console) {
    openConsoles.put(console, secondaryID);
  }

  /**
   * Updates the list of open Remote Consoles
   */
  private void updateOpenConsoles() {
    // The map is rebuilt only from the active page of the active window, so views on other pages
    // are dropped. getView(true) restores each view so the key is a live instance.
    if (openConsoles != null) {
      openConsoles.clear();
    }
    else {
      openConsoles = new HashMap<RemoteConsole, String>();
    }
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      IWorkbenchPage page = window.getActivePage();
      if (page != null) {
        IViewReference[] viewReferences = page.getViewReferences();
        for (int i = 0; i < viewReferences.length; i++) {
          if (viewReferences[i].getId().equals(RESID)) {
            openConsoles.put((RemoteConsole) viewReferences[i].getView(true),
                viewReferences[i].getSecondaryId());
          }
        }
      }
    }
  }

  /**
   * Utility called when application shuts down.
   */
  public void shutdown() {
    if (openConsoles != null) {
      openConsoles.clear();
    }
    if (consoleCommands != null) {
      consoleCommands.clear();
    }
    // The maps are static, so clearing them here also empties them for any other factory instance.
    RemoteConsolePlugin.getDefault().getConsoleManager().removePropertyChangeListener(this);
    if (listenerWindow != null) {
      listenerWindow.removePerspectiveListener(perspectiveListener);
      listenerWindow = null;
    }
  }

  /**
   * Shows an error dialog for the Remote Console
   * @param error
   */
  private void showError(final String error){
    // syncExec runs the dialog on the UI thread and blocks the calling thread until it is closed.
    RemoteConsolePlugin.getDefault().getWorkbench().getDisplay().syncExec(
        new Runnable(){
          @Override
          public void run() {
            IWorkbenchWindow window = RemoteConsolePlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
            MessageDialog.openError(window.getShell(), "Remote Console", error);
          }});
  }

  /**
   * Initialize hashmap to store all the the command to be launch in the console
   * as soon as it is ready
   */
  private void initializeConsoleCommands() {
    if (consoleCommands != null) {
      consoleCommands.clear();
    }
    else {
      consoleCommands = new HashMap<String, String>();
    }
  }

  /**
   * Add a new command linked to a Remote Console Secondary ID
   * @param secondaryID
   * @param command
   */
  private void addConsoleCommand(String secondaryID, String command) {
    consoleCommands.put(secondaryID, command);
  }

  /**
   * Removes the command linked to a Remote Console Secondary ID
   * @param secondaryID
   */
  private void removeConsoleCommand(String secondaryID) {
    consoleCommands.remove(secondaryID);
  }

  /**
   * @param secondaryId
   * @return the command linked to the Remote Console Secondary ID, or null
   */
  public String getConsoleCommand(String secondaryId) {
    if (consoleCommands != null && consoleCommands.size() > 0) {
      return consoleCommands.get(secondaryId);
    }
    return null;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if (event.getSource() instanceof RemoteConsole) {
      String property = event.getProperty();
      RemoteConsole console = ((RemoteConsole)event.getSource());
      String secondaryId = getSecondaryID(console);
      // Consoles missing from openConsoles are ignored, so only views this factory tracks run
      // queued commands.
      if (secondaryId == null) {
        return;
      }
      if (property.equals("consoleConnected") && console.isConnect()) {
        // The console keeps the address and port its openConsole gave it.
        String cmd = getConsoleCommand(secondaryId);
        if (cmd != null) {
          // Snapshot of the program's PIDs taken before the command is sent, with a single
          // attempt. The -1 asks for the first PID in the list.
          int lastPID = getChildPid(console.getProgramName(), console.getIP(), console.getPort(),
              console.getPrompt(), console.getUser(), console.getPassword(), -1, 1);
          console.write(cmd, false);
          // No PID before the command means there is no earlier process to step past, so -2 asks
          // for the last PID in the list instead.
          if (lastPID == -1) {
            lastPID = -2;
          }
          // Removed before the slower PID search, so a later "consoleConnected" event for the same
          // view does not write the command again.
          removeConsoleCommand(secondaryId);
          // Finds the PID of the program just started, relative to the snapshot taken before the
          // command was written. For example, if "pidof" answered "400" before and "520 400" now,
          // lastPID is 400, the search starts at index 1, walks back, and returns 520 because it
          // is greater than 400.
          int pid = getChildPid(console.getProgramName(), console.getIP(), console.getPort(),
              console.getPrompt(), console.getUser(), console.getPassword(), lastPID, 5);
          if (pid != -1) {
            console.setChildProcessPID(pid);
          }
        }
      }
    }
  }
}
