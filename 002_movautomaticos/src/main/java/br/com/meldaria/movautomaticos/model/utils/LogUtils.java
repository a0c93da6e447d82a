/*
 * Builds a log4j logger for a class that writes to movautomaticos.log in the server log directory
 * and to the console, unless a system property turns it off.
 */
package br.com.meldaria.movautomaticos.model.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogUtils
{
  private Logger log;
  
  /**
   * Logger.getLogger returns one shared logger per class; only the first instance adds the file and
   * console appenders to it.
   */
  public LogUtils(Class clazz)
  {
    this.log = Logger.getLogger(clazz);
    
    String semLog = System.getProperty("jboss.server.movautomaticos.sem.log");
    // Only the exact text true turns logging off; the level is set before the appender check, so
    // every new instance applies it.
    if ((semLog != null) && ("true".equals(semLog))) {
      this.log.setLevel(Level.OFF);
    }
    if (this.log.getAppender("FileLoggerMovAutomaticos") != null) {
      return;
    }
    FileAppender fa = new FileAppender();
    fa.setName("FileLoggerMovAutomaticos");
    // If jboss.server.log.dir is unset, string concatenation yields a path that starts with null.
    fa.setFile(System.getProperty("jboss.server.log.dir") + "/movautomaticos.log");
    fa.setLayout(new PatternLayout("%d [%p][%t][%c.%M:%L] %m%n"));
    fa.setAppend(true);
    fa.activateOptions();
    
    ConsoleAppender con = new ConsoleAppender();
    con.setName("FileLoggerConsole");
    con.setLayout(new PatternLayout("%d [MOVAUTOMATICOS][%p][%C] %m%n"));
    con.activateOptions();
    
    this.log.addAppender(fa);
    this.log.addAppender(con);
  }
  
  public Logger getLogger()
  {
    return this.log;
  }
}
