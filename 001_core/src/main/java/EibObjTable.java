/*
 * Builds an AWT panel with one row per object read from a line-based definition file, each row a
 * class-specific panel bound to a shared client connection. The constructor stores the client and,
 * only when it is present, reads the file through loadObserveItems. That method splits each
 * bracketed line into item, address, attribute and optional comment tokens and hands them to
 * createObjectpanel. createObjectpanel takes the class number from the attribute, fills in display
 * properties the comment did not set, and adds the matching panel. Without a client the panel
 * shows only an error label and the file is not read.
 */
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import jeib.core.api.client.ClientDaemon;

/**
 * Panel whose children are added in file order by createObjectpanel; the constructor sizes a
 * one-column grid from the number of rows read.
 */
class EibObjTable extends Panel {

   /**
    * Connection passed to every object panel created here; while it is null, createObjectpanel
    * adds nothing and only logs.
    */
   public ClientDaemon GL_Client = null;

   /**
    * Number of definition rows handed to createObjectpanel, used as the grid row count. A row is
    * counted even when its class has no panel or panel creation failed, so it can exceed the
    * number of components.
    */
   public int GL_ObjCount = 0;

   //------------------------------------------
   // Constructor
   //------------------------------------------
   public EibObjTable(ClientDaemon GL_CBIS_Client,
                      BufferedReader COLOfile,
                      boolean ShowEIBID)
   {
      GL_Client = GL_CBIS_Client;
      // The display flag goes into a static field of EIS_panel, so it is shared class-wide rather
      // than held per table, and it is set before any panel is created.
      EIS_panel.GL_ShowEIBID = ShowEIBID;

      if (GL_Client != null) {
         GL_ObjCount = loadObserveItems(COLOfile);
         // GridLayout(rows, 1 column, 0 horizontal gap, 3 pixel vertical gap); setting it after
         // the children were added works because AWT lays out at validation time, and a row count
         // of zero is accepted since the column count is nonzero.
         setLayout(new GridLayout(GL_ObjCount,1,0,3));
      }
      else {
         // No layout is set on this path, so the label uses Panel's default FlowLayout.
         add(new Label("Can not establish connection to server!"));
      }
   }

   //------------------------------------------
   // Create specific pannel for object
   //------------------------------------------
   public void createObjectpanel(String Item,
                                 String ObjAdr, 
                                 String attr,
                                 String Comment)
   {
      // Format of attr is EIS<class> or EIS<class>_<attr>, e.g. EIS1_a
      try {
         // Every exception below, including one from a malformed attribute string, is caught at
         // the end and only logged to standard error; the method never throws, so loadObserveItems
         // still counts the row.
         if (GL_Client != null) {
            //----------------------
            // Add additional attributes to Collect List:
            //----------------------
            Properties OAProp = IpasDefaults.parseObjectAttributes(Comment);

            int    EIS_Class    = 0;
            String OC_Attr      = "";
            // Drops the first three characters without checking what they are; an attribute
            // shorter than three characters throws here and the row yields no panel.
            String s = attr.substring(3);

            // Only an underscore after at least one character splits class from suffix. Example:
            // EIS1_a gives s = 1_a, i = 1, class 1, suffix a; EIS3 gives i = -1 and class 3; EIS_1
            // has the underscore at index 0, so the else branch parses _1 and throws
            // NumberFormatException.
            int i = s.indexOf("_");
            if (i > 0) {
               EIS_Class = Integer.valueOf(s.substring(0,i));
               OC_Attr = s.substring(i+1);
               // Suffix a, in any case, forces CPROP_SET to 0 over any comment value and falls
               // back to the alarm defaults for the on and off colors; since these keys are then
               // present, the later defaults do not replace them.
               if (OC_Attr.equalsIgnoreCase("a")) {
                  OAProp.put(IpasDefaults.CPROP_SET,"0");
                  if (!OAProp.containsKey(IpasDefaults.CPROP_COLORON)) {
                     OAProp.put(IpasDefaults.CPROP_COLORON, IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_ALARMON));
                  }              
                  if (!OAProp.containsKey(IpasDefaults.CPROP_COLOROFF)) {
                     OAProp.put(IpasDefaults.CPROP_COLOROFF,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_ALARMOFF));
                  }              
               }
            }
            else {
               EIS_Class = Integer.valueOf(s);
               OC_Attr = "";
            }

            // Add default attributes required for the table view
            if (!OAProp.containsKey(IpasDefaults.CPROP_SET)) {
               OAProp.put(IpasDefaults.CPROP_SET,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_SET));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_GROUP)) {
               OAProp.put(IpasDefaults.CPROP_GROUP,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_GROUP));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_STAT)) {
               OAProp.put(IpasDefaults.CPROP_STAT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_STAT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_RDREQUEST)) {
               OAProp.put(IpasDefaults.CPROP_RDREQUEST,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_RDREQUEST));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_PEEK)) {
               OAProp.put(IpasDefaults.CPROP_PEEK,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_PEEK));              
            }              

            // The type comes from the comment properties, or the default type when absent; it is
            // consulted only for the virtual/modbus check.
            String type = OAProp.getProperty(IpasDefaults.CPROP_TYPE,
            		              IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_TYPE));
            // Class 1 always goes to the switch, even for a virtual or modbus type; any other
            // class with one of these two types gets a Virtual_panel with view and edit colors,
            // and the class number is passed on to it.
            if (  (EIS_Class     != 1 ) && 
                  (type.equalsIgnoreCase("virtual") || (type.equalsIgnoreCase("modbus")))) 
            {
               if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                  OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
               }              
               if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                  OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
               }              
               if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                  OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
               }              
               if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                  OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
               }              

            	add(new Virtual_panel(Item, ObjAdr, GL_Client,EIS_Class,OAProp));
            }
            else {
            // Each case fills its own color defaults and then adds one panel: class 2 gets step
            // code and view colors only, class 7 only the common defaults, and classes 3 to 6, 9,
            // 10, 11, 14 and 15 get view and edit colors.
            switch (EIS_Class) {
            // Class 1 gets on, off and X color defaults, unless suffix a already set on and off
            // from the alarm defaults.
            case 1: if (!OAProp.containsKey(IpasDefaults.CPROP_COLORON)) {
                OAProp.put(IpasDefaults.CPROP_COLORON,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_COLORON));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_COLOROFF)) {
                OAProp.put(IpasDefaults.CPROP_COLOROFF,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_COLOROFF));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_COLORX)) {
                OAProp.put(IpasDefaults.CPROP_COLORX,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_COLORX));              
            }              
            add(new EIS1_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case 2: if (!OAProp.containsKey(IpasDefaults.CPROP_STEPCODE)) {
                OAProp.put(IpasDefaults.CPROP_STEPCODE,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_STEPCODE));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }              
            add(new EIS2_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case  3: 
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
             add(new EIS3_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case 4: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS4_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case 5: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS5_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case 6: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS6_panel(Item, ObjAdr,GL_Client,OAProp));
               break;

            case 7: 
            add(new EIS7_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case  9: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS9_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case  10: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS10_panel(Item, ObjAdr,GL_Client,OAProp));
               break;

            case 11: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
                add(new EIS11_panel(Item, ObjAdr,GL_Client,OAProp));
               break;

            case 14: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS14_panel(Item, ObjAdr,GL_Client,OAProp));
            break;

            case 15: if (!OAProp.containsKey(IpasDefaults.CPROP_BGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_BGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGVIEW));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGVIEW)) {
                OAProp.put(IpasDefaults.CPROP_FGVIEW,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGVIEW));              
            }           
            if (!OAProp.containsKey(IpasDefaults.CPROP_BGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_BGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_BGEDIT));              
            }              
            if (!OAProp.containsKey(IpasDefaults.CPROP_FGEDIT)) {
                OAProp.put(IpasDefaults.CPROP_FGEDIT,IpasDefaults.getDefaultProperty(IpasDefaults.CPROP_FGEDIT));              
            }           
            add(new EIS15_panel(Item, ObjAdr,GL_Client,OAProp));
               break;

            // Classes not listed, such as 8, 12 or 13, add no panel and log nothing, yet
            // loadObserveItems still counts the row.
            default:        
            }
            }
         }
         else {
         // Reached when this public method is called while GL_Client is null; the constructor
         // itself only loads rows when a client exists.
         System.err.println("[createObjectpanel]: Registering "+ObjAdr+" failes: CBIS Client is not active");
         }
      }
      catch (Exception e) {
         // Logs and swallows the failure; no panel is added for this row.
         System.err.println("[createObjectpanel]: "+e.getMessage());
      }
      ObjAdr = null;
      Item = null;
   }

   //------------------------------------------
   // Replace any occurrence of a in the string s with r
   //------------------------------------------
   private String replaceString (String s, String a, String r) {
      // Each pass searches the whole updated string again and splices r in place of the first
      // match until none is left. Example: s = a\,b\,c, a = \,, r = X gives aXb\,c, then aXbXc.
      int i = s.indexOf(a);
      String _res = s;

      while (i >= 0) {
         _res = _res.substring(0,i) + r + _res.substring(i+a.length());
         i = _res.indexOf(a);
      }
      return _res;
   }

   //------------------------------------------
   // Returns the trimmed and unquoted token
   //------------------------------------------
   private String getToken (StringTokenizer _data) {
      String _res = null;

      // nextToken throws NoSuchElementException when the row has too few fields; loadObserveItems
      // catches it and drops the row.
      _res = _data.nextToken();
      // Keeps the text between the first and last double quote (char 34), trims it, then restores
      // masked commas and quotes; masked semicolons are left for the caller. A token without a
      // quote gives substring(0, -1), which throws and drops the row. Example: the token ["Lamp"
      // yields Lamp.
      _res = _res.substring(_res.indexOf(34)+1,_res.lastIndexOf(34)).trim().replace('\u0f01', ',').replace('\u0f02','\"');

      return _res;
   }

   //------------------------------------------
   // Loads the detail info text file
   //------------------------------------------
   private int loadObserveItems(BufferedReader COLOfile) {
      String currentline;
      StringTokenizer _data;
      // Counts rows passed to createObjectpanel; it is the return value and becomes the grid row
      // count.
      int objectCount = 0;
      String _item, _objAdr, _attr, _Comment;
      // Placeholder characters that stand in for backslash-escaped separators while the line is
      // split; a literal occurrence of one in the file would come out as the separator it masks.
      final char STR_COMMA = '\u0f01';
      final char STR_QUOT  = '\u0f02';
      final char STR_SEMIC = '\u0f03';

      try {
         // Reads to end of stream; the reader is not closed here, so closing it stays with the
         // caller.
         while ((currentline = COLOfile.readLine()) != null) {
            currentline=currentline.trim();
            // Only non-empty lines beginning with [ are definitions; blank and other lines are
            // skipped and not counted.
            if ((currentline.length() > 0) && (currentline.startsWith("["))) {
               // Mask escaped commas, quotation marks and semicolons in the string:
               currentline = replaceString (replaceString (replaceString(currentline,"\\,",String.valueOf(STR_COMMA)), "\\\"",String.valueOf(STR_QUOT)), "\\;",String.valueOf(STR_SEMIC));
               // Escapes were masked before this split, so a backslash-comma never ends a field.
               // Example: the line ["Hall\, left","1/0/1","EIS1_a"] gives item Hall, left, address
               // 1/0/1, attribute EIS1_a and an empty comment.
               _data = new StringTokenizer(currentline, ",");
               try {
                  _item    = getToken(_data);
                  _item    = _item.replace(STR_SEMIC, ';');

                  _objAdr  = getToken(_data);

                  _attr    = getToken(_data);
                  _attr    = _attr.replace(STR_SEMIC, ';');

                  _Comment = "";
                  // The comment field is optional; any fields after the fourth are ignored.
                  if (_data.hasMoreTokens()) {
                     _Comment = getToken(_data);
                     _Comment    = _Comment.replace(STR_SEMIC, ';');
                  }
                  // createObjectpanel swallows its own errors, so reaching this call always counts
                  // the row whether or not a panel was added.
                  createObjectpanel(_item, _objAdr, _attr,_Comment);
                  objectCount++;
                  _item = _objAdr = _attr = _Comment = null;
                  _data = null;
               }
               catch (Exception e) {
                  // Ignore this row: Got an invalid token or broken string
               }
            }
         }
      }
      catch (IOException _ex) {
         // In case of an error, return the records loaded so far:
      }
      // On an IOException the loop stops and the count of rows handled so far is returned; panels
      // already added stay in place.
      return objectCount;
   }
};
