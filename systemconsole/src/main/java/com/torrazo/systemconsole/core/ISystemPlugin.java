/*
 * A plugin that a console installs and uninstalls, reporting whether it is installed.
 */
package com.torrazo.systemconsole.core;

public interface ISystemPlugin {
    void install(ISystemConsole sys) throws Exception;
    void uninstall(ISystemConsole sys) throws Exception;
    boolean isInstalled();
}
