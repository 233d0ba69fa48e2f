// Stand-in for the platform's component heuristics: small tables from process names, command-line fragments and ports to component names.
package com.vi.api.application.common.heuristics;

import java.util.HashMap;
import java.util.Map;

/**
 * Component names used: Oracle, MSSQL, MySQL, PostgreSQL, MongoDB, Tomcat, JBoss, IIS, Apache, Nginx.
 */
public class SSHWMIHeuristics {

	/** exact process name as "ps -o comm" shows it (at most 15 characters) -> component */
	public static Map<String, String> linuxExeMap = new HashMap<>();
	/** fragment of the full command line -> component; used for processes whose name is not in linuxExeMap */
	public static Map<String, String> linuxCommandMap = new HashMap<>();
	/**
	 * local port number, or its service name in /etc/services, -> component. Only ports that point
	 * to one component are listed: 80 and 443 are served by Apache, Nginx and IIS alike.
	 */
	public static Map<String, String> portMap = new HashMap<>();

	static {
		linuxExeMap.put("mysqld", "MySQL");
		linuxExeMap.put("mariadbd", "MySQL");
		linuxExeMap.put("postgres", "PostgreSQL");
		linuxExeMap.put("postmaster", "PostgreSQL");
		linuxExeMap.put("mongod", "MongoDB");
		linuxExeMap.put("tnslsnr", "Oracle");
		linuxExeMap.put("sqlservr", "MSSQL");
		linuxExeMap.put("nginx", "Nginx");
		linuxExeMap.put("httpd", "Apache");
		linuxExeMap.put("apache2", "Apache");

		linuxCommandMap.put("org.apache.catalina", "Tomcat");
		linuxCommandMap.put("catalina.base", "Tomcat");
		linuxCommandMap.put("jboss-modules.jar", "JBoss");
		linuxCommandMap.put("jboss.home.dir", "JBoss");
		linuxCommandMap.put("ora_pmon_", "Oracle");
		linuxCommandMap.put("/opt/mssql/bin/sqlservr", "MSSQL");

		portMap.put("1521", "Oracle");
		portMap.put("1433", "MSSQL");
		portMap.put("ms-sql-s", "MSSQL");
		portMap.put("3306", "MySQL");
		portMap.put("mysql", "MySQL");
		portMap.put("5432", "PostgreSQL");
		portMap.put("postgresql", "PostgreSQL");
		portMap.put("27017", "MongoDB");
		portMap.put("mongodb", "MongoDB");
		portMap.put("8005", "Tomcat");
		portMap.put("8009", "Tomcat");
		portMap.put("9990", "JBoss");
	}
}
