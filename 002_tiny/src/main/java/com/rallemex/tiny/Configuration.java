/*
 * Loads installer settings from /config.xml on the classpath and keeps the result as one shared
 * instance in a static field. It answers queries about the application name, wizard size and
 * pages, libraries, sections, executable name and install directory, mostly by reading the
 * document root's direct children and caching each answer on first use. It also holds a property
 * map, which replaceProperties reads to expand ${key} references. A small state value drives an
 * InstallTask through idle, running, canceled and finished. Callers must run load() first, because
 * getInstance() returns null until the constructor has run.
 */
package com.rallemex.tiny;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Install Configuration
 */
public class Configuration implements Constants
{
	/** Application name */
	private String appName;

	/** Installation dir */
	private String dir;

	/** Runtime dir for temporary files */
	private String tmpDir;
	
	/** Wizard size */
	private int width = 506, height = 380;
	
	/** Configuration xml */
	private Element root;

	/** Executable file name */
	private String executor;
	
	/** Installer class name */
	private String installer;

	/** Installation OS */
	private String os;
	
	/** Singleton ... */
	private static Configuration configuration;

	/** Call back to monitoring process */
	private InstallMonitor monitor;

	/** Installation callback handler */
	private InstallCallback callback;
	
	/** Page classes */
	private String[] pages;
	
	/** Libraries */
	private Library[] libraries;
	
	/** Sections  */
	private Section[] sections;
	
	/** Installation properties */
	private Map properties;

	/** State */
	private int state;
	/**
	 * The state starts at 0 (idle). start() only moves from 0 to RUNNING, done() only moves 0 or
	 * RUNNING to FINISHED, and cancel() sets CANCEL from any state, so a canceled run is never
	 * later reported as finished.
	 */
	private static final int S_RUNNING = 1;
	private static final int S_CANCEL = 2;
	private static final int S_FINISHED = 3;
	
	/** Installation Task */
	private InstallTask task;
	
	/** Fatal error, if any */
	private Throwable exception;

	/** archive expander command */
	private String command;
	
	/** Is pack200 supported? */
	private boolean fSupportPack200;
	
	/**
	 * Returns the instance built by the most recent successful load(), and null before that.
	 */
	public static Configuration getInstance(){
		return configuration;
	}

	// Either win32 or linux
	public static String getOS(){
		// Any name containing "windows" in any letter case maps to win32. Every other name,
		// including macOS, maps to linux, and a missing property falls back to win32.
		String os = System.getProperty("os.name");
		if( os != null ){
			os = ( os.toLowerCase().indexOf("windows") == -1 ) ? OS_LINUX : OS_WIN32;
		}
		return os == null ? OS_WIN32 : os;
	}
	
	/**
	 * Blank, whitespace-only or non-numeric text yields def. For example " 640 " gives 640, while
	 * "64px" gives def.
	 */
	public static int parseInt( String s, int def ){
		if( s == null || s.length() == 0 )
			return def;

		s = s.trim();
		if( s.length() == 0 )
			return def;
		else {
			try {
				return Integer.parseInt(s);
			}catch (NumberFormatException e){
				return def;
			}
		}
	}
	
	/** Load configuration, defined in /config.xml of jar file */
	static Configuration load() throws IOException, SAXException
	{
	    // Reads from the classpath root, the same path as the CONFIG_FILE constant.
	    InputStream is = Configuration.class.getResourceAsStream( "/config.xml" );
	    if( is == null )
	        throw new IOException("config.xml not exists");
	    
        DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
        Document 	document = null;
    	
        try
        {
        	// Disables expansion of general and parameter entities defined outside the document.
        	factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        	factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	document = builder.parse( is );
        }			
        catch( ParserConfigurationException e ) {
        	// A parser setup failure surfaces as an IOException that carries only the message. A
        	// SAXException from parse propagates unchanged.
        	throw new IOException( e.getMessage() );
        }		
        finally {
        	// The stream is closed whether parsing succeeds or throws.
        	is.close();
        }
		// The constructor also installs the new object as the shared instance returned by
		// getInstance().
		return new Configuration( document );
	}
	
	/** Convert node to element by node name */
	public static Element toElement( Node node, String name )
	{
		// Returns the node only when it is an element with exactly that tag name, so text and
		// comment nodes give null.
		if( Node.ELEMENT_NODE != node.getNodeType() )
			return null;
		
		if( name.equals( node.getNodeName() ) )
			return (Element) node;
		
		return null;
	}
	
	/** Get <em>direct child</em> element by name from an element */
	public static Element getElement( Element element, String name )
	{
		// Searches immediate children only, returns the first match, and never looks at deeper
		// descendants.
		NodeList nodes = element.getChildNodes();
		Node node;
		for( int i = 0; i < nodes.getLength(); i ++ ){
			node = nodes.item( i );
			if( Node.ELEMENT_NODE == node.getNodeType() ){
				if( name.equals( node.getNodeName() ))
					return (Element) node;
			}
		}
		return null;
	}
	
	/**
	 * Expands ${key} through configuration.getProperty, and $$ gives a literal $. Nested keys
	 * resolve inside out: with b=x and ax=Y, "${a${b}}" first becomes the key "ax" and then "Y".
	 * "${}" stays as written, an unknown key becomes empty text, and an unmatched } is kept.
	 */
	public static String replaceProperties( String s, final Configuration configuration )
	{
		if( s == null || s.length() == 0 )
			return s;

		// IO_ENT means the previous character was a $ that has not been consumed yet.
		final int IO_S = 0;		// Nothing special
		final int IO_ENT = 1;	// --  $
		int			state = IO_S;
		int			length = s.length();
		char 		c;
		// Each ${ pushes the text built so far, so the matching } can pop back to the enclosing
		// buffer and append the resolved value there.
		Stack		stack = new Stack();
		StringBuffer	string = new StringBuffer( length );

		for( int i = 0; i < length; i ++ ){
			c = s.charAt(i);
			switch( c ){
			case '{':
				if( state == IO_ENT ){
					// ${
					stack.push(string);
					string = new StringBuffer();
				}
				else
					string.append( c );

				state = IO_S;
				break;
			case '}':
				// A $ directly before } is not an opener, so it is kept as literal key or text
				// content.
				if( state == IO_ENT )
					string.append('$');
				if( stack.size() > 0 ){
					StringBuffer p = string;
					string = (StringBuffer) stack.pop();
					if( p.length() > 0 ){
						// A key whose value is null contributes nothing, so "a${missing}b" becomes
						// "ab".
						Object o = configuration.getProperty( p.toString() );
						if( o != null )
							string.append( o.toString() );
					}
					else
						string.append( "${}" );
				}
				else
					string.append( c );
				
				state = IO_S;
				break;
			case '$':
				// $$ is an escaped $
				if( state == IO_ENT ){
					// The second $ of a pair emits one $ and resets the state, so "$${a}" comes
					// out as the literal text "${a}".
					string.append('$');
					state = IO_S;
				}
				else
					state = IO_ENT;
				break;
				default:
					// A pending $ followed by an ordinary character is kept, so "$5" stays "$5".
					if( state == IO_ENT )
						string.append('$');
					state = IO_S;
					string.append( c );
			}
		}
		// A trailing lone $ at the end of the input is kept.
		if( state == IO_ENT )
			string.append('$');
		// An opener that is never closed stays as plain text.
		while( stack.size() > 0 )
			string = ((StringBuffer) stack.pop()).append( "${" ).append( string );
		return string.toString();
	}
	
	/** Constructor */
	private Configuration( Document doc )
	{
		// The instance registers itself as the shared one before parsing anything. The OS value is
		// fixed here for match() and getDefaultDir().
		properties = new HashMap();
		configuration = this;

		os = getOS();
		root = doc.getDocumentElement();
		appName = root.getAttribute( A_name );
		
		// wizard
		Element wiz = getElement( root, T_wizard );
		if( wiz != null ){
			// Width and height are only overridden when the attribute is present and parses as a
			// number; otherwise 506x380 remains.
			if( wiz.hasAttribute( A_width ) )
				width = parseInt( wiz.getAttribute( A_width ), width );
			if( wiz.hasAttribute( A_height ) )
				height = parseInt( wiz.getAttribute( A_height ), height );
		}
		
		try
		{
			// Just test Pack200 exists
			Class.forName( "java.util.jar.Pack200" );
			// Records whether the Pack200 class is present; createExpand uses this flag to choose
			// its expander.
			fSupportPack200 = true;
		}catch(ClassNotFoundException e){
			fSupportPack200 = false;
		}
	}
	
	/**
	 * Relative names are mapped under /datas/, so "logo.png" becomes "/datas/logo.png". Names
	 * starting with '/', and null or empty names, are returned unchanged.
	 */
	public String getResource( String resource ) 
	{
		if( resource != null && resource.length() > 0 )
			if( resource.charAt(0) != '/' )
				return "/datas/" + resource;
		
		return resource;
	}

	private static boolean isEmpty( Object object )
	{
		// Only strings that trim to nothing count as empty; values of any other type are never
		// empty.
		if(object instanceof String){
			String str = ((String)object).trim();
			return str == null || str.length() == 0;
		}
		return false;
	}
	
	/** Get installation <em>property</em> */
	public Object getProperty( Object key )
	{
		// INST_DIR always resolves to the install directory and ignores the map. RCP_DIR and
		// ECLIPSE_DIR fall back to the install directory when unset or blank. Other keys return
		// the stored value as is, blank strings included.
		if( INST_DIR.equals(key) ){
			return getInstallDir();
		}
		else {
			Object v = properties.get( key );
			if( v == null || isEmpty(v) ){
				if( RCP_DIR.equals(key) || ECLIPSE_DIR.equals(key) )
					return getInstallDir();
			}
			return v;
		}
	}
	
	/** Define installation <em>property</em> */
	public void setProperty( Object key, Object val )
	{
		// Storing null removes the key, so a later getProperty sees it as unset and the directory
		// fallbacks apply.
		if( val == null )
			properties.remove( key );
		else
			properties.put( key, val );
	}
	
	public Expand createExpand(){
		if( supportsPack200() ){
			try
			{
				// Loaded by name. Any failure prints the stack trace and falls through to the
				// plain Expand. The command is applied only to the plain Expand.
				return (Expand) Class.forName( "com.rallemex.tiny.ExpandPack" ).newInstance();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		Expand ex = new Expand();
		// The command is whatever setCommand last stored, and may be null.
		ex.setCommand( command );
		return ex;
	}

	public InstallMonitor getInstallMonitor(){
		return monitor;
	}
	
	public InstallCallback getInstallCallback() 
	{
		// The callback is created once from the installer element's callback class name, using the
		// thread context class loader. A missing or empty name, or any failure to instantiate,
		// leaves a NullCallback.
		if( callback == null ){
			Element element = getElement( root, "installer" );
			if( element.hasAttribute("callback") ){
				String clazz = element.getAttribute("callback");
				if( clazz.length() > 0 ){
					try
					{
						callback = (InstallCallback) Class.forName( clazz, true, Thread.currentThread().getContextClassLoader() ).newInstance();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			if( callback == null )
				callback = new NullCallback();
		}

		return callback;
	}
	
	/**
	 * Gets the temporary directory of OS
	 * and a sub directory full path. such as '<em>%tmp%\ist1234</em>'
	 * @return String
	 */
	public String getTemporaryDir(){
		// The first call picks a base directory from java.io.tmpdir, then user.home, then
		// user.dir. It then appends the first unused name of the form ist<n>; for example a random
		// start of 1000 tries ist1001, then ist1002, and so on. No directory is created here.
		if( tmpDir == null ){
			tmpDir = System.getProperty("java.io.tmpdir");
			if( tmpDir == null ){
				tmpDir = System.getProperty("user.home");
				if( tmpDir == null )
					tmpDir = System.getProperty("user.dir");
			}
		
			// Masking keeps the start value in the range 0 to 65535, so the counter never begins
			// negative.
			int s = ( new Random() ).nextInt() & 0xffff;
			File tmp_dir;
			do {
				tmp_dir = new File( tmpDir, "ist" + (++s) );
			}while( tmp_dir.exists() );
			tmpDir = tmp_dir.getAbsolutePath();
		}
		return tmpDir;
	}

	public void setTemporaryDir( String dir ){
		tmpDir = dir;
	}
	
	public String getApplicationName(){
		return appName;
	}
	
	public String getExecutor(){
		// The name is computed once, from the root executor attribute or else "eclipse". On win32
		// ".exe" is appended, so "myapp" becomes "myapp.exe".
		if( executor == null ){
			if( root.hasAttribute(A_executor) )
				executor = root.getAttribute(A_executor);
			else
				executor = "eclipse";
			
			if( OS_WIN32.equals(getOS()) )
				executor += ".exe";
		}
		return executor;
	}

	public String getVersion(){
		// A missing version gives an empty string, while a missing website below gives null.
		if( root.hasAttribute(A_version) )
			return root.getAttribute(A_version);
		else
			return "";
	}

	public String getWebsite()
	{
		if( root.hasAttribute(A_web) )
			return root.getAttribute(A_web);
		else
			return null;
	}

	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}

	public String getInstaller()
	{
		// Stays null until getLibraries() has run, because that method reads and sets it.
		return installer;
	}
	
	public boolean supportsPack200(){
		return fSupportPack200;
	}
	
	public void setCommand( String cmd )
	{
		command = cmd;
	}
	
	/**
	 * 插件模式
	 */
	public boolean isPluginMode(){
		// This is an identity check, so only the Boolean.TRUE instance counts; a string "true"
		// does not.
		return Boolean.TRUE == getProperty( PLUGIN_MODE );
	}
	
	/**
	 * PluginMode下，是否为独立模式（link在已存在的安装路径下）。
	 * @return PluginMode下，是否为独立模式
	 */
	public boolean isLinkedMode(){
		// Linked mode means plugin mode with ECLIPSE_DIR naming a different path from the install
		// directory. When ECLIPSE_DIR is unset, getProperty returns the install directory, so the
		// result is false.
		if( isPluginMode() )
		{
			File eclipse = new File( getInstallDir() );
			if( !eclipse.equals( new File( (String)getProperty(ECLIPSE_DIR) ) ) )
				return true;
		}
		return false;
	}
	
	public boolean isCanceled()
	{
		return state == S_CANCEL;
	}

	public void cancel()
	{
		// Stops the task and drops the reference, which makes suspend() and resume() no-ops
		// afterwards.
		state = S_CANCEL;
		if( task != null ){
			task.stop();
			task = null;
		}
	}

	public void start( InstallMonitor monitor )
	{
		// Acts only from the initial state, so repeated calls, or calls after cancel or done, are
		// ignored. The monitor is stored before the task starts.
		if( state == 0 )
		{
			state = S_RUNNING;
			this.monitor = monitor;
			
			task = new InstallTask( this );
			task.start();
		}
	}
	
	public boolean isStarted(){
		return state == S_RUNNING;
	}

	public boolean isFatal(){
		return exception != null;
	}
	
	public boolean isFinished(){
		return state == S_FINISHED;
	}

	public void fatal( Throwable t ){
		// An error is recorded only while running, and a later call overwrites an earlier one.
		if( state == S_RUNNING )
			exception = t;
	}
	
	public Throwable getThrowable(){
		return exception;
	}
	
	public void done(){
		// Does not override a canceled state.
		if( state == 0 || state == S_RUNNING )
			state = S_FINISHED;
	}
	
	public void suspend(){
		if( task != null )
			task.suspend();
	}

	public void resume(){
		if( task != null )
			task.resume();
	}
	
	public String getIcon()
	{
		Element element = getElement( root, "image" );
		// An image element without an icon attribute gives an empty string here, whereas getBanner
		// returns null in that case.
		return element != null ? element.getAttribute( "icon" ) : null;
	}	

	public String getBanner()
	{
		Element element = getElement( root, "image" );
		return ( element != null && element.hasAttribute("banner") ) ? element.getAttribute("banner") : null;
	}	

	public Library[] getLibraries(){
		// Built once. As a side effect it sets the installer class name. It keeps only the classes
		// children that pass match(), and gives an empty array when none do.
		if( libraries == null )
		{
			List list = null;
			Element element = getElement( root, "installer" );
			installer = element.getAttribute( "class" );
			NodeList nodes = element.getChildNodes();
			int size = nodes.getLength();
			if( size > 0 )
			{
				list = new ArrayList( size );
				for( int i = 0; i < size; i ++ )
				{
					Node node = nodes.item( i );
					if( Node.ELEMENT_NODE == node.getNodeType() )
					{
						if( "classes".equals( node.getNodeName() ) )
						{
							Element ele = (Element)node;
							if( match( ele ))
								list.add( new Library( ele ) );
						}
					}
				}
			}
			if( list != null && list.size() > 0 )
			{
				libraries = new Library[ list.size() ];
				list.toArray( libraries );
			}
			else
				libraries = new Library[0];
		}
		return libraries;
	}

	public boolean match( Element element )
	{
		// An element without an os attribute matches every platform; otherwise its value must
		// equal the current OS exactly.
		if( element.hasAttribute(A_os) )
		{
			if( os.equals( element.getAttribute(A_os) ))
				return true;
			else
				return false;
		}
		return true;
	}

	static final String[] EMPTY_STRINGS = new String[0];
	
	public String[] getPages(){
		if( pages == null )
		{
			// The empty default is stored first, so a missing or empty wizard element is cached as
			// no pages. Page elements without a class attribute are skipped, and the document
			// order is kept.
			pages = EMPTY_STRINGS;
			Element element = getElement( root, "wizard" );
			if( element == null || !element.hasChildNodes() )
				return pages;
			
			NodeList	nodes = element.getChildNodes();
			List 	list = new ArrayList( nodes.getLength() );
			for( int i = 0; i < nodes.getLength(); i ++ )
			{
				element = toElement( nodes.item(i), "page" );
				if( element != null )
					if( element.hasAttribute("class") )
						list.add( element.getAttribute("class") );
			}
			if( list.size() > 0 ){
				pages = new String[list.size()];
				list.toArray( pages );
			}
		}
		return pages;
	}

	public Section[] getSections(){
		if( sections == null )
		{
			sections = Section.getSections( getElement( root, "sections" ) );
		}
		return sections;
	}

	/** Installation Dir
	 * @return String
	 */
	public String getInstallDir()
	{
		// The first call fixes dir to the default, so afterwards hasInstallDir() is true even if
		// setInstallDir was never called.
		if( dir == null )
			dir = getDefaultDir();
		return dir;
	}

	public boolean hasInstallDir()
	{
		return dir != null;
	}

	// Default dir
	protected String getDefaultDir()
	{
		// Without a dir attribute the name is "eclipse". A user home of /home/u then gives
		// /home/u/eclipse on linux, and win32 gives C:\eclipse.
		if( root.hasAttribute("dir") )
			dir = root.getAttribute("dir");
		else
			dir = "eclipse";
		
		String base;
		if( OS_WIN32.equals( os ))
			base = "C:\\";
		else {
			base = System.getProperty("user.home");
			if( base == null )
				base = "/opt";
		}
		return (new File( base, dir )).getAbsolutePath();
	}
	
	public void setInstallDir( String dir ){
		this.dir = dir;
	}
	
	// Sections to install, dependencies first
	public Set getInstallSections()
	{
		// The LinkedHashSet keeps insertion order and drops repeats, so each section appears once,
		// after its dependencies.
		Map indices = new HashMap();
		Set visited = new HashSet();
		Set result = new LinkedHashSet();

		Section[] sections = getSections();
		
		// indexing
		list( indices, sections );
		
		// select
		for( int i = 0; i < sections.length; i ++ ){
			list( sections[i], result, visited, indices, false );
		}
		return result; 
	}
	
	// indexing
	protected void list( Map index, Section[] sections )
	{
		// Indexes nested children recursively by id. If two sections share an id, the later one
		// wins.
		for( int i = 0; i < sections.length; i ++ )
		{
			Section section = sections[i];
			String id = section.getId();
			if( id != null )
				index.put(id, section);
			list( index, section.getChildren() );
		}
	}

	// dependences 
	protected void list( Section section, Set datas, Set visited, Map index, boolean dep )
	{
		// A chosen section is marked visited before its dependencies are walked, so a dependency
		// cycle ends instead of recursing forever.
		if( visited.contains(section) )
			return;
		
		// A section is taken when it is pulled in as a dependency, is required, or is selected.
		// Unknown dependency ids are only printed.
		if( dep || (isRequired(section)) || (section.isSelected()) )
		{
			visited.add( section );
			String[] depends = section.getDependencies();
			for( int i = 0; i < depends.length; i ++ ){
				Section depSect = (Section) index.get( depends[i] );
				if( depSect == null )
					System.out.println( "Section '" + depends[i] + "' not exists" );
				else
					list( depSect, datas, visited, index, true );
			}
			// Added after its dependencies, so if selected A depends on B, the result holds B then
			// A.
			datas.add( section );
		}
		
		// Children are judged on their own flags even when the parent was not taken.
		Section[] children = section.getChildren();
		if( children.length > 0 )
		{
			for( int i = 0; i < children.length; i ++ )
			{
				list( children[i], datas, visited, index, false );
			}
		}
	}
	
	// Test whether the section is required.
	protected boolean isRequired( Section section )
	{
		// The required attribute may contain ${...} references. Only "true", in any letter case,
		// counts; a null result means not required.
		String req = replaceProperties( section.getAttribute(A_required), this );
		if( req != null )
			return Boolean.valueOf(req).booleanValue();
		return false;
	}
}
