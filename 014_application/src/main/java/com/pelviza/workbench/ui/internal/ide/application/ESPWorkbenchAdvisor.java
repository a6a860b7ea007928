package com.pelviza.workbench.ui.internal.ide.application;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.application.DelayedEventsProcessor;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;

/**
 * ESP workbench advisor
 */
public class ESPWorkbenchAdvisor extends IDEWorkbenchAdvisor {
  private static final String SHOW_PERSPECTIVE_OPTION = "-showperspective"; //$NON-NLS-1$
  private static final String SHOW_ACTIVE_FILE_OPTION = "-showactivefile"; //$NON-NLS-1$
  private boolean showPerspective = false;
  private boolean showActiveFile = false;

  public ESPWorkbenchAdvisor(DelayedEventsProcessor processor) {
    super(processor);
  }

  public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
    // Passes this advisor so each window advisor can read the command-line flags.
    return new ESPWorkbenchWindowAdvisor(this, configurer);
  }

  /**
   * Override initialize workbench from 'org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor'.
   * Also reads the command-line options that enable the Show Perspective and Show Active File commands.
   */
  @Override
  public void initialize(IWorkbenchConfigurer configurer) {
    // Runs the IDE setup before reading the options. The flags are set only here, so both getters
    // return false until initialize has run.
    super.initialize(configurer);

    String[] cmdLineArgs = Platform.getCommandLineArgs();
    for (int i = 0; i < cmdLineArgs.length; i++) {
      // Matches the whole argument ignoring case, so -ShowPerspective counts but
      // -showperspective=true does not. Repeating an option leaves the flag true.
      if (SHOW_PERSPECTIVE_OPTION.equalsIgnoreCase(cmdLineArgs[i])) {
        this.showPerspective = true;
      } else if (SHOW_ACTIVE_FILE_OPTION.equalsIgnoreCase(cmdLineArgs[i])) {
        this.showActiveFile = true;
      }
    }
  }

  /**
   * @return true if the Show Perspective option was given on the command line.
   */
  public boolean getShowPerspective() {
    return this.showPerspective;
  }

  /**
   * @return true if the Show Active File option was given on the command line.
   */
  public boolean getShowActiveFile() {
    return this.showActiveFile;
  }

}
