package com.vi.application.agentless.discovery.config;

/**
 * One row of "ps -eo pid,comm,ruser,args" on a Unix host. The exe is the short process name
 * (comm, e.g. "mysqld") and the command line is the full argument list (args).
 */
public class Process {

	private Long pid;
	private String name;
	private String exe;
	private String user;
	private String cmdLine;

	public Process(Long pid, String name, String exe, String user, String cmdLine) {
		this.pid = pid;
		this.name = name;
		this.exe = exe;
		this.user = user;
		this.cmdLine = cmdLine;
	}

	public String getExe() {
		return exe;
	}

	public String getCmdLine() {
		return cmdLine;
	}

	public void setCmdLine(String cmdLine) {
		this.cmdLine = cmdLine;
	}

	@Override
	public String toString() {
		return String.format("pid = %d; name = %s; exe = %s; user = %s; cmdLine = %s", pid, name, exe, user, cmdLine);
	}
}
