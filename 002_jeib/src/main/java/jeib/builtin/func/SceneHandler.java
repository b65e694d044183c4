package jeib.builtin.func;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.JEibTerm;
import jeib.core.JEibUpdateChannel;
import jeib.core.UpdateableItem;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.IDeviceStateListener;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;
import jeib.core.api.client.INodePool;
import jeib.thread.ThreadPool;
import jeib.util.LogUtil;
import jeib.xml.DOMParser;

/**
 * This component is used to invoke assignments to the bus. Each scene is triggered
 * by a node value matching the scene's condition.
 *
 * @see jeib.core.JEibTerm
 */
public class SceneHandler extends JEibSimpleComponent implements UpdateableItem, INodeListener, IDeviceStateListener, ILicRequestor
{
	 // ************* //
	// SceneDescriptor //
	// ************* //
	private static class SceneAttributes {
		/**
		 * One configured scene. Id selects the file FPreambel+Id+".xml" in FScenesDir. Worker is
		 * the thread currently running the scene, or null. The object itself is the monitor for
		 * handing Worker over.
		 */
		protected String NodeName;
		protected int Id;
		protected int DeviceType;
		protected int DataType;
		protected long LastModified;
		protected INodeAccess Node;
		protected JEibTerm Condition;
		protected Thread Worker;

		protected SceneAttributes( INodeAccess aNode, String aNodeName, int aId, int aDeviceType,
		                           long aTimeStamp )
		{
			NodeName = aNodeName;
			Id = aId;
			DeviceType = aDeviceType;
			DataType = 1;
			Node = aNode;
			LastModified = aTimeStamp;
			Condition = null;
			Worker = null;
		}
	}

	 // ********* //
	// SceneActor //
	// ********* //
	private static class SceneActor implements Runnable
	{
		private final File FFile;
		private SceneAttributes FAttr;
		
		public SceneActor(File aFile, SceneAttributes aSA)
		{
			FFile = aFile;
			FAttr = aSA;
		}

		public void run()
		{
			// Claims the scene. The loop below continues only while Worker is still this thread,
			// so processEvent clearing it stops this actor between nodes.
			FAttr.Worker = Thread.currentThread();
			DOMParser xdm = new DOMParser();
			try
			{
				DOMParser.Node scene = xdm.parse(FFile);
				if(scene != null && !scene.isEmpty())
				{
					INodePool node_pool = JEibDesign.CBClient.getNodePool();
					Iterator it = scene.iterator("node");
					while((FAttr.Worker == Thread.currentThread())&&(it.hasNext()))
					{
						DOMParser.Node my_node = (DOMParser.Node)it.next();
						try
						{
							String node_name = my_node.getAttribute("name");
							String node_value = my_node.getAttribute("value");
							int node_datatype = Integer.parseInt(my_node.getAttribute("eis","1"));
							int node_type = JEibPort.getModeOf(my_node.getAttribute("type","eib"));
							// The delay is given in seconds; for example, "2" becomes 2000 ms.
							long node_delay = Integer.parseInt(my_node.getAttribute("delay","0")) * 1000L;
							// A node runs only if "enabled" is exactly "1" and both name and value
							// are present.
							if(("1".equals(my_node.getAttribute("enabled","1"))) && (node_name != null) && (node_value != null))
							{
								INodeAccess node = node_pool.findNode(node_name);
								// A node not yet in the pool is registered here by its type mode
								// before the value is sent.
								if(node == null)
								{
									if(node_type == JEibPort.VIRTUAL)
									{
										node = node_pool.remVirtualNode(null, node_name, node_datatype, CVirtualNode.TAG_VIRTUAL);
									}
									else if(node_type == JEibPort.MODBUS)
									{
										node = node_pool.remVirtualNode(null, node_name, node_datatype, CVirtualNode.TAG_MODBUS);
									}
									else  // EIB
									{
										node = node_pool.remNode(null, node_name, node_datatype, 1, 0);
									}
								}

								node.transmitValue(JEibDesign.CBClient, node_value);
								// There is no pause after the last node. An interrupt ends the
								// pause early, and the loop check then decides whether to go on.
								if((node_delay > 0) && it.hasNext())
								{
									try
									{
										Thread.sleep(node_delay);
									}catch(InterruptedException ex){}
								}
							}
						}
						catch(Exception ex)
						{
							// A failing node is logged, and the next node is still processed.
							LogUtil.debug(new StringBuffer("[SceneActor.run (")
												.append(FFile.getCanonicalPath()).append(")]: ")
												.append(ex.getMessage()).toString());
						}
					}
				}
			}
			catch(Exception ex)
			{
				LogUtil.debug(new StringBuffer("[SceneActor.run (")
									.append(FFile.getName()).append(")]: ")
									.append(ex.getMessage()).toString());
			}
			finally
			{
				synchronized(FAttr)
				{
					// Worker is released only if it is still this thread, so a newer actor's claim
					// is not cleared. notifyAll wakes processEvent while it waits for this actor
					// to finish.
					if(FAttr.Worker == Thread.currentThread()) FAttr.Worker = null;
					FAttr.notifyAll();
				}
			}
		}
	}

	 // ************ //
	// SceneHandler //
	// ************ //
	private boolean FInitialized = false;
	private long FLatchTime;
	private Vector FScenes = new Vector();
	private String FScenesDir;
	private String FScenesFile;
	private String FPreambel = null;

	private static final String DEFAULT_FILENAME = "scenes.xml";
	private static final String DEFAULT_PREAMBEL = "scene_";

	/**
	 * creates an object instance of Scenehandler
	 */
	public SceneHandler()
	{
		this( null, null );
	}

	/**
	 * creates an object instance of Scenehandler with a name
	 *
	 * @param nm    instance name
	 */
	public SceneHandler( String nm )
	{
		this( nm, null );
	}

	/**
	 * creates an object instance of Scenehandler
	 * with a name and parent
	 *
	 * @param nm    instance name
	 * @param par   parent component
	 */
	public SceneHandler( String nm, JEibComponent par )
	{
		super( nm, par );
		FScenesDir = null;
		FScenesFile = null;
		FLatchTime = 0;
	}

	public void initialize(Object cli)
	{
		if(cli instanceof ClientDaemon)
		{
			// The service is registered once, and only when scenes exist; node resolution below
			// runs on every call.
			if((FInitialized == false)&&(FScenes.size() > 0))
			{
				FEnabled = true;
				((ClientDaemon)cli).addService((short)-3829,this,(short)1);
				FInitialized = true;
			}
			long ltm = System.currentTimeMillis();
			INodePool node_pool = ((ClientDaemon)cli).getNodePool();
			for(int i = 0; i < FScenes.size(); i++)
			{
				// A scene whose node cannot be resolved is skipped, and the others continue.
				try
				{
					SceneAttributes atr = (SceneAttributes)FScenes.elementAt(i);
					// Starting the latch time now means events within the threshold after
					// initialization do not run the scene.
					atr.LastModified = ltm;
					if(atr.DeviceType == JEibPort.VIRTUAL)
					{
						atr.Node = node_pool.remVirtualNode(this,atr.NodeName,atr.DataType,CVirtualNode.TAG_VIRTUAL);
					}
					else if(atr.DeviceType == JEibPort.MODBUS)
					{
						atr.Node = node_pool.remVirtualNode(this,atr.NodeName,atr.DataType,CVirtualNode.TAG_MODBUS);
					}
					else  // EIB
					{
						atr.Node = node_pool.remNode(this,atr.NodeName,atr.DataType,0,0);
					}

					// append this scene's index to the indices stored at the node
					int my_ids[] = (int[])atr.Node.getAttribute("SceneHandler.Attributes");
					if(my_ids == null)
					{
						my_ids = new int[1];
						my_ids[0] = i;
					}
					else
					{
						int old_count = my_ids.length;
						int[] new_ids = new int[1+old_count];
						System.arraycopy(my_ids,0,new_ids,0,old_count);
						new_ids[old_count] = i;
						my_ids = new_ids;
					}
					atr.Node.setAttribute("SceneHandler.Attributes",my_ids);
				}
				catch(Exception ex){}
			}
		}
	}

	/**
	 * Method to connect the event sources/sinks of this node to its outside world<br>
	 * Not implemented for this component.
	 */
	public void connectTo( String ps, JEibEventSource sr )
	{
		// not implemented for the scene handler
	}

	/**
	 * Method to set additional properties for the object instances of this node<br>
	 * Scene configurations will be read from the configuration file scenes.xml from
	 * default directory (<i>tasks/scenes</i> below jeib.home) unless another path is specified.
	 *
	 * <b>Properties defined in jeib xml configuration file:</b>
	 * <pre>
	 *  fname			filename for setup configuration (default: scenes.xml)
	 *  threshold		latch time between subsequent scene executions (default: 0)
	 *  path			alternative path (!) for location of scene config data
	 *  preamble		alternative file preamble (default: scene_)
	 *  xmlrc			file name or full path of the scene configuration
	 * </pre>
	 *
	 * The scene setups will be reloaded when the configuration file is being changed.
	 */
	public void setProperties( Properties ps )
	{
		try
		{
			FPreambel = ps.getProperty("preamble",DEFAULT_PREAMBEL);
			FScenesFile = ps.getProperty("fname",DEFAULT_FILENAME);
			// Compared against the time between a node update and the last run of the same scene.
			if(ps.containsKey("threshold"))
				FLatchTime = Long.parseLong(ps.getProperty("threshold","0"));
			if(ps.containsKey("path"))
			{
				String tdir = ps.getProperty("path");
				if((tdir != null) && (new File(tdir).isDirectory()))
					FScenesDir = (tdir.endsWith(File.separator))?(tdir):(tdir+File.separator);
			}
			if(ps.containsKey("xmlrc"))
			{
				String tpth = ps.getProperty("xmlrc");
				// A value without "/" is taken as a bare file name. It replaces fname only when
				// path has set the directory; otherwise the default scenes directory under
				// jeib.home is used with fname.
				if((tpth == null)||(tpth.indexOf("/") < 0))
				{
					if(FScenesDir != null)
						FScenesFile = tpth;  // only a file name
					else
						FScenesDir = JEibProperties.getProperty("jeib.home", "")+ File.separator + "tasks" + File.separator + "scenes" + File.separator;
				}
				else  // a full path
				{
					File tfile = new File(tpth);
					FScenesDir = tfile.getParentFile().getCanonicalPath()+File.separator;
					FScenesFile = tfile.getName();
				}
				// The file is loaded once now, then registered for reloading when it changes.
				updateItem(FScenesDir+FScenesFile,2);
				JEibUpdateChannel.addUpdateableItem(this,FScenesDir+FScenesFile,2);
			}
			else   // auto open env file (if exists)
			{
				// Without xmlrc, an optional scene_<name>.env file is loaded and watched; it
				// points to the project holding the scenes file.
				String tenv = (new File("/www/_ext").isDirectory())
								?("/www/_ext/scene_" + getName() + ".env")
								:(JEibProperties.getProperty("jeib.home", "")+ File.separator + ".." +
										     File.separator + ".." + File.separator + "ComBridge Studio Web" +
										     File.separator + "_ext" + File.separator + "scene_" + getName() + ".env");
				updateItem(tenv,2);
				JEibUpdateChannel.addUpdateableItem(this,tenv,2);
			}
		}
		catch(Exception ex)
		{}
	}

	/**
	 * reset list of scenes and associated eib addresses
	 */
	public synchronized void disconnect() {
		// Removing the node listener and the index attribute keeps nodes from pointing into the
		// cleared FScenes.
		if(JEibDesign.CBClient != null)
			JEibDesign.CBClient.removeDeviceListener(this);
		for(int i = 0; i < FScenes.size(); i++)
		{
			SceneAttributes nod = (SceneAttributes)FScenes.elementAt(i);
			nod.Condition = null;
			if(nod.Node != null)
			{
				nod.Node.removeNodeListener(this);
				nod.Node.removeAttribute("SceneHandler.Attributes");
				nod.Node = null;
			}
		}
		FScenes.clear();
	}

	 // ********************* //
	// Callback to nodeListener //
	// ********************* //

	public void processStatus(INodeAccess anAccess)
	{
		// not yet implemented ...
	}

	public void processEvent(INodeAccess anAccess)
	{
		String my_value = anAccess.getValue().toString();
		if(LogUtil.isDebugLevel()) LogUtil.debug("[SceneHandler.processEvent]: "+anAccess.getName()+" -> "+my_value);
		// A value of "X" never triggers a scene.
		if("X".equals(my_value)) return;
		SceneAttributes my_atr = null;
		Object scene_ref = anAccess.getAttribute("SceneHandler.Attributes");
		if(scene_ref != null)
		{
			// The attribute is either the int[] of FScenes indices set by initialize or a single
			// SceneAttributes. With several scenes, the first matching condition wins.
			if(scene_ref.getClass().isArray())
			{
				int my_ids[] = (int[])scene_ref;
				for(int i = 0; i < my_ids.length; i++)
				{
					SceneAttributes atr = (SceneAttributes)FScenes.elementAt(my_ids[i]);
					if(atr.Condition.matchConditionValue(my_value))
					{
						my_atr = atr;
						break;
					}
				}
			}
			else if(scene_ref instanceof SceneAttributes)
			{
				my_atr = (SceneAttributes)scene_ref;
				if(!my_atr.Condition.matchConditionValue(my_value))
					my_atr = null;
			}

			if(my_atr != null)
			{
				long ltm = anAccess.getUpdateTime();
				// The scene runs only if its node is resolved, the update time is positive, and
				// more than FLatchTime has passed since this scene last ran. For example, with
				// threshold 5000, last run 10000 and update 14000, the event is skipped.
				if((my_atr.Node != null)&&(ltm > 0)&&(ltm-my_atr.LastModified > FLatchTime))
				{
					// The time is recorded even if the scene file turns out to be unreadable.
					my_atr.LastModified = ltm;

					String tfname = FScenesDir+FPreambel+my_atr.Id+".xml";
					File scene_file = new File(tfname);
					if(scene_file.canRead())
					{
						synchronized(my_atr)
						{
							// A still-running actor of the same scene is stopped. Clearing Worker
							// ends its loop, the interrupt cuts its pause short, and up to 100 ms
							// are allowed for its notify. The new actor then starts regardless.
							if(my_atr.Worker != null)
							{
								my_atr.Worker.interrupt();
								my_atr.Worker = null;
								try
								{ my_atr.wait(100,0); }
								catch(InterruptedException ex)
								{}
							}
						}
						ThreadPool.getInstance().dispatch(new SceneActor(scene_file,my_atr));
					}
				}
			}
		}
	}

	public void onStateChanged(String dnm, int stt)
	{
		if(isEnabled())
		{
			// in case of cold boot to be processed ...
		}
	}

	public boolean acceptToken( String nm, int tp )
	{
		return false;
	}

	public void handleToken( String nm, Properties ps )
	{
		// not implemented
	}

	public void addPrivateNode( Properties ps, String nm )
	{
		// not implemented
	}

	/**
	 * reloads external configuration of eib address list and switches from scene ids
	 */
	public synchronized void updateItem( String nm, int flg ) {
		// Old scenes are dropped first, so none remain after a failed or skipped load.
		disconnect();
		if((isEnabled())&&( flg >= 0 ))
		{
			File cfg_file = new File( nm );
			if(( cfg_file.exists() )&&( cfg_file.canRead() ))
			{
				// An .env file is only a pointer. "project" names a project directory next to the
				// env file's parent directory, while "prjpath" names a directory holding the
				// scenes file directly. The file found there replaces cfg_file and sets
				// FScenesDir.
				if(cfg_file.getName().endsWith(".env"))
				{
					FileInputStream fis = null;
					try
					{
						String tpath = "";
						Properties pp = new Properties();
						fis = new FileInputStream(cfg_file);
						pp.load(fis);
						String prj = pp.getProperty("project","");
						if(( prj == null )||( prj.length() == 0 ))
						{
							prj = pp.getProperty("prjpath","");
							// Returning here still closes the stream in the finally block.
							if(( prj == null )||( prj.length() == 0 )) return;
							tpath = prj + File.separator + FScenesFile;
						}
						else tpath = cfg_file.getParent() + File.separator + ".." + File.separator + prj  + File.separator +
										"_config" + File.separator + "data" + File.separator + "scenes" + File.separator +
										FScenesFile;
						cfg_file = new File( tpath );
						if(( cfg_file.exists() )&&( cfg_file.canRead() ))
							FScenesDir = cfg_file.getParentFile().getCanonicalPath() + File.separator;
						else return;
					}
					catch( IOException ex )
					{
						try { if( fis != null ) fis.close(); }
						catch( Exception e ) {}
						fis = null;
						return;
					}
					finally
					{
						try { if( fis != null ) fis.close(); }
						catch( Exception e ) {}
						fis = null;
					}
				}

				try
				{
					DOMParser xdm = new DOMParser();
					DOMParser.Node scene = xdm.parse( cfg_file );
					// The root element must be "scenes"; otherwise no scene is loaded.
					if(( scene != null )&&( scene.getTag().equalsIgnoreCase( "scenes" )))
					{
						Iterator it = scene.iterator( "scene" );
						while( it.hasNext() )
						{
							DOMParser.Node my_node = (DOMParser.Node)it.next();
							// A missing or non-numeric id throws and ends loading; scenes added
							// before it stay in FScenes.
							int my_id = Integer.parseInt( my_node.getAttribute( "id" ));
							String my_name = my_node.getAttribute( "name" );
							if(( "1".equalsIgnoreCase(my_node.getAttribute( "enabled", "1" ))&&( my_name != null )))
							{
								int node_type = JEibPort.getModeOf(my_node.getAttribute( "type", "eib" ));
								SceneAttributes my_atr = new SceneAttributes(null,my_name,my_id,node_type,0);
								my_atr.DataType = Integer.parseInt( my_node.getAttribute( "eis", "1" ));
								String my_cond = my_node.getAttribute( "condition", "equal" );
								String my_limits = my_node.getAttribute( "bounds", "" );
								String my_value = my_node.getAttribute( "value", "1" );
								my_atr.Condition = new JEibTerm( my_cond, my_value, my_limits );
								FScenes.addElement( my_atr );
							}
						}
					}
					// On a reload after the first initialization, the new scenes' nodes are
					// resolved right away.
					if(FInitialized && (FScenes.size() > 0))
						initialize(JEibDesign.CBClient);
				}
				catch(Exception ex)
				{
					LogUtil.error("[SceneHandler.updateItem]: Error processing " + nm + " :" + ex.getMessage() );
				}
			}
			else
				LogUtil.info("[SceneHandler.updateItem]: Cannot read scene configuration " + nm );
		}
	}

	public JEibComponent getComponent()
	{
		return this;
	}

	public void connectAccepted(short svc, boolean accepted)
	{
		// The answer must be for the service code registered in initialize; otherwise all scenes
		// are dropped and the component is disabled.
		if((!accepted) || (svc != -3829))
		{
			LogUtil.warning("[SceneHandler.LICENSE]: No sufficient license available.");
			disconnect();
			setEnabled(false);
		}
	}
} // end of jeib.builtin.func.SceneHandler
