/*
 * Talks to the apsinfo service on a target over the TargetBinary connection, one request and one
 * reply at a time. Setter-style methods send a space-separated command line and return the first
 * reply line as plain text. Getter methods send a single query word and parse a fixed sequence of
 * key=value lines, ended by a --END-- line, into parameter, partition, statistics, thread-flag or
 * bankruptcy objects. All of these methods are synchronized on the instance, so one method's
 * command and the reading of its reply never interleave with another of these methods on the same
 * object. getApsPartitionInfo and getApsPartitionStats take a partition count and a cycles-per-ms
 * value of the kind getApsParameters parses, and getApsPartitionStats reads partition names from
 * the array that getApsPartitionInfo returns.
 */
package com.alrarix.tools.ide.apsinfo.core.data;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnException;
import com.alrarix.tools.ide.utils.target.TargetBinary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

public class TargetServiceApsInfo extends TargetBinary
{
   /**
    * Passed to the TargetBinary constructor as the service identifier for this connection.
    */
   private static final String APSINFO_SERVICE_NAME = "apsinfo";
   
   /**
    * Every parser below treats a reply line that contains this text anywhere as the end of the
    * current record; it is matched with indexOf, not with equality.
    */
   private static final String MARKER_END = "--END--";
   
   //Bankruptcy Marker Strings
   private static final String MARKER_NONE = "None";
   /**
    * Only getApsBankruptcyInfo uses this, together with MARKER_NONE, and it matches both as
    * substrings; a line containing either one replaces the whole parsed record with fixed values.
    */
   private static final String MARKER_DISABLED = "Disabled";
   
   /**
    * The constructor only delegates to TargetBinary with the apsinfo service name, and any
    * IOException from that setup propagates to the caller.
    */
   public TargetServiceApsInfo(IQConnDescriptor qcd)
   throws IOException
   {
      super(qcd, APSINFO_SERVICE_NAME);
   }

   /**
    * Sends "create name aps_percent critical inherit", with the arguments joined verbatim by
    * single spaces, so an argument that contains a space becomes extra fields on the target's
    * line. It returns the first reply line without parsing it.
    */
   public synchronized String createPartition(String name, String aps_percent, String critical, String inherit)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "create" + " "
         + name + " "
         + aps_percent + " "
         + critical + " "
         + inherit;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            // A stream that closes before any reply line arrives is reported as an IOException
            // instead of returning null.
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}
      return res;   }
   
   /**
    * Follows the same pattern as createPartition with "modify modify_id parms duration". parms
    * goes in as one string, so any spaces it holds become separate fields in the command.
    */
   public synchronized String modifyPartition(String modify_id, String parms, String duration)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "modify" + " "
         + modify_id + " "
         + parms + " "
         + duration;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
   /**
    * Sends "setparms cycles bankruptcy 1". The trailing 1 is always appended, so callers cannot
    * set that field, and the single reply line is returned as text.
    */
   public synchronized String setParameters(String cycles, String bankruptcy)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "setparms" + " "
         + cycles + " "
         + bankruptcy + " "
         + "1";
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
   /**
    * Sends "security flags" with the flags string exactly as given and returns the one reply line.
    */
   public synchronized String setSecurity(String flags)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "security" + " "
         + flags;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
   /**
    * The ints are formatted in decimal, so node 0, pid 123 and chid 2 give "join 0 123 2". The
    * first reply line is returned.
    */
   public synchronized String joinParition(int node, int pid, int chid)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "join" + " "
         + node + " "
         + pid + " "
         + chid;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
   /**
    * Sends "markcrit pid chid". Here pid and chid are strings, unlike joinParition, so no numeric
    * formatting is applied.
    */
   public synchronized String markCritical(String pid, String chid)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "markcrit" + " "
         + pid + " "
         + chid;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
   /**
    * Sends the matching "clearcrit pid chid" command and handles its single-line reply the same
    * way as markCritical.
    */
   public synchronized String clearCritical(String pid, String chid)
   throws IOException
   {
      String res = null;
      BufferedReader is;

      //Write command
      String cmd = "clearcrit" + " "
         + pid + " "
         + chid;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         //Read result
         String line = is.readLine();
         if (line != null)
         {
            res = line;
         }
         else {
            throw new IOException();
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      return res;
   }
   
	/*************************************************************
	* Method:	getAPSParameters( )
	*
	* Descr:
	*  Gets the parsed output from APSinfo for apsparams.
	*
	* Args:
	*  None
	*
	* Return:
	*  APSParameters -> the aps parameters
	*  Throws QConnException if no info was read
	*
	*************************************************************/
   public synchronized APSParameters getApsParameters()
   throws IOException
   {
      APSParameters ap = new APSParameters();
      boolean gotinfo = false;
      BufferedReader is;

      //Write a command
      String cmd = "aps";
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {
         // Reads at most eight lines: seven key=value lines in fixed order, then a line that must
         // contain --END--. An eighth line without the marker reaches the default case, and that
         // QConnException is not caught by the handlers below, so it leaves the method.
         for (int i = 0; i < 8; i++)
         {
            //Read result
            String line = is.readLine();

            if (line == null) {
               throw new IOException();
            }
            // The value is everything after the first '='. With no '=', indexOf gives -1, so the
            // whole line is decoded. Long.decode and Integer.decode accept decimal, 0x or # hex
            // and leading-0 octal, so a line "x=0x10" stores 16.
            if (line.indexOf(MARKER_END) == -1) {
               switch (i)
               {
                  case 0:
                     ap.addApsParameters("cycles.per.ms", 
                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 1:
                     ap.addApsParameters("windowsize.cycles", 
                                          Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 2:
                     ap.addApsParameters("windowsize2.cycles", 
                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 3:
                     ap.addApsParameters("windowsize3.cycles",
                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 4:
                     ap.addApsParameters("security.flags",
                                         Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 5:
                     ap.addApsParameters("bankruptcy.policy", 
                                         Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  case 6:
                     ap.addApsParameters("number.of.partitions",
                                         Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
                  default:
                     throw new QConnException("Too many aps parameters");
               }
               // This is set after any parsed line, so a reply that hits --END-- after only one
               // value still counts as success, with the remaining keys absent.
               gotinfo = true;
            }
            else {
               break;
            }
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      //Error if didn't get any info
      if(!gotinfo)
      {
         // A malformed number is swallowed by the catch above, which just stops the reading. This
         // error fires only when not even the first line was parsed, for example when the first
         // line is --END-- or fails to decode.
         throw new QConnException("Can't get aps parameters");
      }

      return ap;
   }

	/*************************************************************
	* Method:	getAPSPartitionInfo( )
	*
	* Descr:
	*  Gets the parsed output from Partition info
	*
	* Args:
	*   int  - number of partitions
	*   long - cycles per ms
	*
	* Return:
	*  APSPartitionInfo[] -> one entry per partition
	*  Throws QConnException if no info was read
	*
	*************************************************************/
   public synchronized APSPartitionInfo[] getApsPartitionInfo(int numpartitions, long cpm)
   throws IOException
   {
      boolean gotinfo = false;
      // Sized before the command is sent. A negative count makes array creation throw, and a count
      // of 0 skips all reading and ends in the no-info exception below.
      APSPartitionInfo []ap = new APSPartitionInfo[numpartitions];
	   BufferedReader is;
   
      String cmd = "parts";
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try
      {
         // The reply is read as numpartitions consecutive blocks. Each block is eleven key=value
         // lines in fixed order, closed by a --END-- line. The marker only ends the current block,
         // so the next partition starts on the following line.
         for (int j = 0; j < numpartitions; j++)
         {
            // Created before its block is read, so a block that begins with --END-- still leaves a
            // non-null, empty entry.
            ap[j] = new APSPartitionInfo();

            for (int i = 0; i < 12; i++)
            {
               //Read result
               String line = is.readLine();

               if (line == null) throw new IOException();
            
               if (line.indexOf(MARKER_END) == -1) {
                  switch (i)
                  {
                  case 0:
                        ap[j].addApsPartitions("budget.cycles", 
                                                Long.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 1:
                        ap[j].addApsPartitions("critical.budget.cycles", 
                                                Long.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 2:
                        // The name is kept as the raw text after '=', without any decoding.
                        ap[j].addApsPartitions("partition.name", 
                                               line.substring(line.indexOf('=') + 1));
                        	break;
                     case 3:
                        ap[j].addApsPartitions("parent.id", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        	break;
                     case 4:
                        ap[j].addApsPartitions("budget.percent", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 5:
                        ap[j].addApsPartitions("notify.pid", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 6:
                        ap[j].addApsPartitions("notify.tid", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 7:
                        ap[j].addApsPartitions("pinfo.flags", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 8:
                        ap[j].addApsPartitions("pid.at.last.bankruptcy", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 9:
                        ap[j].addApsPartitions("tid.at.last.bankruptcy", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     case 10:
                        ap[j].addApsPartitions("id", 
                                                Integer.decode(line.substring(line.indexOf('=') + 1)));
                        break;
                     default:
                        // A twelfth line without --END-- means the block is longer than expected.
                        // The QConnException propagates, because only NumberFormatException is
                        // converted below.
                        throw new QConnException("Too much partition information");
                  }
                  gotinfo = true;
               } else {
                  break;
               }
            }
         }
      }
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {
         // Unlike the other parsers, a bad number here aborts the whole call instead of keeping
         // the values already read.
         throw new QConnException("Bad partition information");
      }

      //Exception if didn't get any info
      if (!gotinfo)
      {
         throw new QConnException("Can't get aps parameters");
      }
   	   
      // Runs only after every block has been read, because the parent lookup indexes the complete
      // array.
      for (int i=0; i<ap.length; i++)
      {
         // Adds the caller's cycles-per-ms value to each entry, then the parent name. The value
         // from APSPartitionHelper.getParentID is used directly as an index into this array, so
         // parent IDs must match positions in reply order. An index outside 0..numpartitions-1
         // throws ArrayIndexOutOfBoundsException, which nothing here catches.
         ap[i].addApsPartitions("budget.cycles_per_ms", cpm);
         // If an early --END-- stopped a partition's block, that ap entry holds only partial
         // keys; this lookup then runs against whatever the helper makes of those entries.
         ap[i].addApsPartitions("parent.name", APSPartitionHelper.getName(ap[APSPartitionHelper.getParentID(ap[i])]));
      }
      
      return ap;
   }

	/*************************************************************
	* Method:	getAPSOverallStats( )
	*
	* Descr:
	*  Gets the parsed output from APSinfo for APS Overall Stats.
	*
	* Args:
	*  None
	*
	* Return:
	*  APSOverallStats -> the overall stats
	*  Throws QConnException if no info was read
	*
	*************************************************************/
   public synchronized APSOverallStats getApsOverallStats()
   throws IOException
   {
      APSOverallStats ostats = new APSOverallStats();
      boolean gotinfo = false;
      BufferedReader is;
   		
      String cmd = "ostats";
   	sendCommand(cmd);

   	is = new BufferedReader(new InputStreamReader(getInputStream()));

      try
      {
         // Reads six key=value values and then --END--; a seventh line without the marker hits the
         // default case and throws. Values are decoded after '=' as in getApsParameters, and a bad
         // number silently stops the parsing.
         for (int i = 0; i < 7; i++)
         {
            String line = is.readLine();      			  
         
            if (line == null)
            {
               throw new IOException();
            }
   							
            if (line.indexOf(MARKER_END) == -1)
            {
               switch (i)
               {
               case 0:
                     ostats.addApsOverallStats("idle.cycles", 
                                                Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               case 1:
                  ostats.addApsOverallStats("idle.cycles.w2",
                                             Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               case 2:
                  ostats.addApsOverallStats("idle.cycles.w3",
                                             Long.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               case 3:
                  ostats.addApsOverallStats("id.at.last.bankruptcy",
                                             Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               case 4:
                  ostats.addApsOverallStats("pid.at.last.bankruptcy",
                                             Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               case 5:
                  ostats.addApsOverallStats("tid.at.last.bankruptcy",
                                             Integer.decode(line.substring(line.indexOf('=') + 1)));
                     break;
               default:
                     throw new QConnException("Too many overall stat results");
               }
               // Any single parsed line is enough to avoid the "Can't get overall stats" error.
               gotinfo = true;
            } else {
               break;
      	   }
   		}
   	}
   	catch (NoSuchElementException e) {}
   	catch (NumberFormatException e) {}
      
   	//Error if didn't get any info
   	if(!gotinfo)
   	{
         throw new QConnException("Can't get overall stats");
   	}

   	return ostats;
   }

	/*************************************************************
	* Method:	getAPSPartitionStats( )
	*
	* Descr:
	*  Gets the parsed output from APSinfo for APS Partition Stats.
	*
	* Args:
	* APSPartitionInfo[] -> information from partitions
	* int   -> number of partitions
	* long  -> cycles per ms
	* long  -> sliding window 2 size
	* long  -> sliding window 3 size
	*
	* Return:
	*  APSPartitionStats[] -> one entry per partition
	*  Throws QConnException if no info was read
	*
	*************************************************************/
   public synchronized APSPartitionStats[] getApsPartitionStats(APSPartitionInfo[] pinfo, int numpartitions, 
                                                                long cpm, long w2, long w3)
   throws IOException
   {
      boolean gotinfo = false;
      APSPartitionStats[] pstats = new APSPartitionStats[numpartitions];
      BufferedReader is;
   		
      String cmd = "pstats";
   	sendCommand(cmd);

   	is = new BufferedReader(new InputStreamReader(getInputStream()));

      try
      {
         for (int j = 0; j < numpartitions; j++)
         {
            pstats[j] = new APSPartitionStats();
            
            // Each partition block is eight key=value lines closed by --END--, and a ninth line
            // without the marker throws. As in getApsPartitionInfo, the marker ends only the
            // current block.
            for (int i = 0; i < 9; i++)
            {
               String line = is.readLine();      			  

               if (line == null)
               {
                  throw new IOException();
               }

               if (line.indexOf(MARKER_END) == -1)
               {					     
                  switch (i)
                  {
                      case 0:
                         pstats[j].addApsPartitionStats("run.time.cycles", 
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 1:
                         pstats[j].addApsPartitionStats("critical.time.cycles", 
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 2:
                         pstats[j].addApsPartitionStats("run.time.cycles.w2", 
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 3:
                         pstats[j].addApsPartitionStats("critical.time.cycles.w2",
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 4:
                         pstats[j].addApsPartitionStats("run.time.cycles.w3",
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 5:
                         pstats[j].addApsPartitionStats("critical.time.cycles.w3", 
                                                         Long.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 6:
                         pstats[j].addApsPartitionStats("stats.flags",
                                                         Integer.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      case 7:
                         pstats[j].addApsPartitionStats("id",
                                                         Integer.decode(line.substring(line.indexOf('=') + 1)));
                         break;
                      default:
                         throw new QConnException("Too many partition statistics");
                  }
                  gotinfo = true;
      		   } else {
                  break;
      		   }
            }
            // These caller-supplied values are added to each entry once its block has been read.
            // Each stats object then carries the cycle rate and window sizes alongside its raw
            // cycle counts.
            pstats[j].addApsPartitionStats("cycles.per.ms", cpm);
            pstats[j].addApsPartitionStats("window.size2", w2);
            pstats[j].addApsPartitionStats("window.size3", w3);
            // Stats are paired with info by position j, so pinfo must hold at least numpartitions
            // entries, listed in the same order the target uses for this reply.
            pstats[j].addApsPartitionStats("partition.name", APSPartitionHelper.getName(pinfo[j]));
         } 
      }

   	catch (NoSuchElementException e) {}
   	catch (NumberFormatException e) {}
   		
   	//Error if didn't get any info
    	if (!gotinfo)
    	{
         // This is reached only when no line at all was parsed. A bad number elsewhere ends all
         // reading silently, so the returned array can hold null entries after the failing
         // partition, and that partition lacks the keys added above.
         throw new QConnException("Can't get partition stats");
    	}

   	return pstats;
   }
    
	/*************************************************************
	* Method:	getAPSThreadCritFlags( )
	*
	* Descr:
	*  Gets the parsed output from TID Information
	*
	* Args:
	*  int     -> the process id
	*  int     -> the thread id
	*
	* Return:
	*  Integer -> the thread flags
	*
	*************************************************************/
   public synchronized Integer getApsThreadCritFlags(int pid, int tid)
   throws IOException
   {
      boolean gotinfo = false;
      // Starts at 0. This value is returned when the reply reaches --END-- after at least one line
      // but before the flags line.
      Integer flags = new Integer(0);
      BufferedReader is;
   		
      // Both ids are sent in decimal, so pid 42 and tid 1 give "thread 42 1".
      String cmd = "thread " + pid + " " + tid;
      sendCommand(cmd);

      is = new BufferedReader(new InputStreamReader(getInputStream()));

      try {		  
         // The expected reply is two ignored lines, then the flags line, then --END--. A fourth
         // line without the marker throws.
         for (int i = 0; i < 4; i++)
         {
            String line = is.readLine();
            if (line == null)
            {
               throw new IOException();
            }		  
         	
            if (line.indexOf(MARKER_END) == -1)
            {
               switch (i)
               {
               case 0:
               case 1:
                     //Lines before the flags are skipped
                     break;
               case 2:
                     // A line "flags=0x4" returns 4. A bad number is swallowed, which leaves the
                     // default 0 if the earlier lines were read.
                     flags = Integer.decode(line.substring(line.indexOf('=') + 1));
                     break;
               default:
                     throw new QConnException("Too many thread flags");
               }
               // The skipped lines also set this, so a reply of one ignored line followed by
               // --END-- counts as success and returns 0.
               gotinfo = true;
            } else {
               break;
            }
         }
      } 
      catch (NoSuchElementException e) {}
      catch (NumberFormatException e) {}

      //Error if didn't get any info
      if(!gotinfo)
      {
         throw new QConnException("Can't get thread flags");
      }

      return flags;
   }

   /*************************************************************
    * Method:	getAPSBankruptcyInfo( )
    *
    * Descr:
	*  gets the bankruptcy info
	*
	* Args:
	*  null
	*
	* Return:
	*  APSBankruptcyInfo -> the bankruptcy info
	*
	*************************************************************/
	public synchronized APSBankruptcyInfo getApsBankruptcyInfo()
	throws IOException
	{
        boolean gotinfo = false;
		APSBankruptcyInfo bi = new APSBankruptcyInfo();
		BufferedReader is;
		   		
		String cmd = "bankruptcy";
        sendCommand(cmd);

		is = new BufferedReader(new InputStreamReader(getInputStream()));
		try 
		{		  
			// Reads at most three data lines and then --END--, unless a None or Disabled line cuts
			// the record short.
			for(int i = 0; i < 4; i++)
			{
				String line = is.readLine();
				if (line == null)
	            {
	               throw new IOException();
	            }

				if(line.indexOf(MARKER_END) == -1)
				{
					// These checks run before the switch, on every line. So "None" anywhere in any
					// line, even inside a value, stores 0 for all three keys and stops reading,
					// whatever was stored from earlier lines.
					if(line.indexOf(MARKER_NONE) != -1)
					{
						bi.addApsPartitions("num.bankruptcies", 0);
						bi.addApsPartitions("time.first.bankruptcy", 0);
						bi.addApsPartitions("time.last.bankruptcy", 0);
						gotinfo = true;
						break;
					}
					else if (line.indexOf(MARKER_DISABLED) != -1) {
						// Stores -2 for all three keys, so a caller can tell this case apart from
						// the None case, which stores 0.
						bi.addApsPartitions("num.bankruptcies", -2);
						bi.addApsPartitions("time.first.bankruptcy", -2);
						bi.addApsPartitions("time.last.bankruptcy", -2);
						gotinfo = true;
						break;
						}
					else {			
						switch(i)
						{
							// In the normal case the order is first bankruptcy time, last
							// bankruptcy time, then the count. Both times are decoded as Long and
							// the count as Integer.
							case 0:
								bi.addApsPartitions("time.first.bankruptcy", 
                                                     Long.decode(line.substring(line.indexOf('=') + 1)));
								break;
							case 1:
								bi.addApsPartitions("time.last.bankruptcy",Long.decode(
										line.substring(line.indexOf('=') + 1)));
								break;
							case 2:
								bi.addApsPartitions("num.bankruptcies", 
								Integer.decode(line.substring(line.indexOf('=') + 1)));
								break;
							default:
								throw new QConnException("Too much bankruptcy info");
						}
						gotinfo = true;
					}
				} 
				else break;
			}
		} 
		catch (NoSuchElementException e) {}
		catch (NumberFormatException e) {}

		//Error if didn't get any info
		if(!gotinfo)
		{
				// Thrown when the first line is --END-- or its number fails to decode. A closed
				// stream raises IOException before this point.
				throw new QConnException("Can't get bankruptcy info");
		}
	return bi;
	}
}
