package com.hp.ov.portal.modules.sipadmin;

import com.hp.ov.portal.util.ExecCmd;
import com.hp.ov.portal.util.Logging;

import java.io.IOException;

/**
 * Restart is a task that waits a configurable number of seconds and then
 * executes a configurable command as a subprocess. It is assumed that the
 * command will stop and restart the servlet engine.
 */
public class Restart implements Runnable
{
  private static final String  MOD      = "Restart";
  
  private       String[] cmdArray       = null;
  private       int      wait           = 0;


  public Restart( String[] cmdArray, int wait )
  {
    this.cmdArray = cmdArray;
    this.wait    = wait;
  }

  public void run()
  {
    StringBuffer sbuf  = new StringBuffer();
    int          rc;

    // A null or empty array, or an empty first element, counts as no command: the restart is
    // logged at level 2 and nothing runs.
    if ( cmdArray == null || cmdArray.length == 0 || cmdArray[0].length() == 0 )
    {
      Logging.println( 2, MOD,
                       "Cannot restart: No restart command." );
      return;
    }

    // A zero or negative wait runs the command at once. An interrupt ends the sleep early, and the
    // command still runs.
    if ( wait > 0 )
    {
      long waitMillis = wait * 1000;

      try
      {
        Thread.sleep( waitMillis );
      }
      catch ( InterruptedException e ) { }
    }

    String msg = "Restarting the servlet engine with command: ";
    
    for ( int i = 0; i < cmdArray.length; i++ )
    {
      msg = msg + cmdArray[i] + " ";
    }

    Logging.println( 3, MOD, msg );

    try
    {
      rc = ExecCmd.executeCmd( cmdArray, sbuf );
    }
    catch ( IOException e )
    {
      Logging.println( 1, MOD,
                       "Restart failed: " + e.toString() );
      return;
    }

    // Only a non-zero exit code is logged, with whatever ExecCmd wrote into sbuf.
    if ( rc != 0 )
    {
      Logging.println( 1, MOD,
                       "Restart failed: " + sbuf.toString() );
    }
  }
}
