package com.obdelio.xml.wxs.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A serializable representation of a set of Schema instances.
 */
public final class SerializedSchemas
{
    /**
     * An integer constant specifying local-file schema sources.
     */
    public static final int CHECK_LOCAL_SOURCES = 1;

    /**
     * An integer constant specifying remote schema sources. An instance of
     * SerializedSchemas is (by default) not checked for validity with respect
     * to its remote schema sources because it would imply potentially slow and
     * costly (time-consuming) network access.
     */
    public static final int CHECK_REMOTE_SOURCES = 2;

    //

    private File directory;
    private boolean checkLocalSources;
    private boolean checkRemoteSources;

    private HashMap entries;

    //

    // Logical representation of an entry in "directory.txt".
    public final class Entry
    {
	// The corresponding Schema is normally not deserialized immediately
	// because the Schema may never be used.
	private String id;
	private String baseName;
	private long serializationDate;
	private File[] localSources;
	private URL[] remoteSources;

	private Entry(String id, String baseName, long serializationDate,
		      File[] localSources, URL[] remoteSources)
	{
	    this.id = id;
	    this.baseName = baseName;
	    this.serializationDate = serializationDate;
	    this.localSources = localSources;
	    this.remoteSources = remoteSources;
	}

	public String getId()
	{
	    return id;
	}

	public String getBaseName()
	{
	    return baseName;
	}

	public File getSchemaFile()
	{
	    return new File(directory, baseName + ".ser");
	}

	public Schema loadSchema() throws IOException, ClassNotFoundException
	{
	    trace("Deserializing schema '" + id + "'.");

	    File file = getSchemaFile();
	    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
		new FileInputStream(file), 4096));

	    try {
		return (Schema) in.readObject();
	    } finally {
		in.close();
	    }
	}

	public File getGeneralEntitiesFile()
	{
	    File file = new File(directory, baseName + ".ent");

            if (! file.isFile()) {
                return null;
            }

	    return file;
	}

	public URL getGeneralEntitiesURL()
	{
	    File file = getGeneralEntitiesFile();
	    if (file == null) {
		return null;
	    }

	    return FileUtil.fileToURL(file);
	}

	public long getSerializationDate()
	{
	    return serializationDate;
	}

	public File[] getLocalSources()
	{
	    return localSources;
	}

	public URL[] getRemoteSources()
	{
	    return remoteSources;
	}
    }

    //

    /**
     * Constructs an instance.
     * @param directory
     *	name of the local directory in which to serialize Schema
     *	instances. Note that directory is not optional.
     */
    public SerializedSchemas(String directory)
	throws IOException
    {
	this(new File(directory));
    }

    /**
     * Constructs an instance.
     * @param directory
     *	the local directory in which to serialize Schema instances.
     *	Note that directory is not optional.
     */
    public SerializedSchemas(File directory) throws IOException
    {
	if (directory.isDirectory() &&
	    directory.canRead() && directory.canWrite()) {
	    this.directory = directory;
	    this.checkLocalSources = true;
	    this.checkRemoteSources = false;
	    initEntries();
	} else {
	    throw new IllegalArgumentException("'" + directory.getPath() +
	     "' is not a directory or is not readable or is not writable");
	}
    }

    /**
     * Returns the directory in which Schema instances are serialized.
     */
    public File getDirectory()
    {
	return directory;
    }

    /**
     * Specifies the sources of schemas (local-file, remote)
     * with respect to which a serialized schema is checked for validity.
     *
     * @param sources
     * an integer constant obtained by adding (or bitwise-oring)
     * {@link #CHECK_LOCAL_SOURCES} and/or {@link #CHECK_REMOTE_SOURCES}.
     * By default, local-file sources and only local-file sources are checked.
     */
    public void setCheckSources(int sources)
    {
	checkLocalSources = ((sources & CHECK_LOCAL_SOURCES) != 0);
	checkRemoteSources = ((sources & CHECK_REMOTE_SOURCES) != 0);
    }

    /**
     * Returns the sources of schemas (local-file, remote)
     * with respect to which a serialized schema is checked for validity.
     *
     * @return
     * an integer constant obtained by adding (or bitwise-oring)
     * {@link #CHECK_LOCAL_SOURCES} and/or {@link #CHECK_REMOTE_SOURCES}.
     */
    public int getCheckSources()
    {
	int sources = 0;

	if (checkLocalSources) {
	    sources |= CHECK_LOCAL_SOURCES;
	}

	if (checkRemoteSources) {
	    sources |= CHECK_REMOTE_SOURCES;
	}

	return sources;
    }

    //

    /**
     * Serializes a Schema instance. Any schema with the same id is
     * automatically deleted (and no longer exists after serialization).
     *
     * @param schemaId
     *	an arbitrary string set by user. Must not be null or empty.
     * @param schema
     *	the Schema instance to be serialized (saved). Must not be
     *	a MultiWXSchema instance. Must not be null. Note that schema's
     *	source URLs are not checked. In particular, there is no check for
     *	existence.
     * @param generalEntities
     *	the value of an XML internal subset (e.g., '&lt;!ENTITY ...&gt;'
     *	declarations). Does not need to include the enclosing
     *	'[' and ']'. Can be null.
     * @return
     *	a new Entry instance corresponding to this Schema.
     * @exception IllegalArgumentException
     *	see schema and schemaId above.
     * @exception IOException
     *	if schema cannot be saved.
     */
    public Entry save(String schemaId, Schema schema, String generalEntities)
	throws IllegalArgumentException, IOException
    {
	if (schemaId == null || (schemaId = schemaId.trim()).length() == 0) {
	    throw new IllegalArgumentException("null or empty id");
	}

	if (schema instanceof MultiWXSchema) {
	    throw new IllegalArgumentException(
				"MultiWXSchema cannot be serialized");
	}

	//

	Entry entry = delete(schemaId);
	String baseName;

	if (entry == null) {
	    baseName = null;

	    for (int i = 0; i < Integer.MAX_VALUE; i++) {
		baseName = "schema" + i;

		if (! new File(directory,
			       baseName + ".ser").exists()) {
		    break;
		}
	    }

	    if (baseName == null) {
		throw new RuntimeException("internal error: cannot find a " +
		    "baseName for '" +  schemaId + "' in directory '" +
		     directory + "'");
	    }
	} else {
	    baseName = entry.baseName;
	}

	//

	// Serialize schema.

	trace("Serializing schema '" + schemaId + "'.");

	File file = new File(directory, baseName + ".ser");
	ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
		new FileOutputStream(file), 4096));

	try {
	    out.writeObject(schema);
	    out.flush();
	} finally {
	    out.close();
	}

	// Save general entities.

	if (generalEntities != null) {
	    file = new File(directory, baseName + ".ent");
	    OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8");

	    try {
		writer.write("<?xml encoding='UTF-8'?>\n");
		writer.write(generalEntities);
		writer.flush();
	    } finally {
		writer.close();
	    }
	}

	//

	File[] localSources;
	URL[] remoteSources;
	URL[] schemaSourceURLs = schema.getSchemaURLs();

	if (schemaSourceURLs != null && schemaSourceURLs.length != 0) {
	    localSources = new File[schemaSourceURLs.length];
	    int numberOfLocalSources = 0;

	    remoteSources = new URL[schemaSourceURLs.length];
	    int numberOfRemoteSources = 0;

	    for (int i = 0; i < schemaSourceURLs.length; ++i) {
		URL url = schemaSourceURLs[i];

		File file2 = URLUtil.urlToFile(url);
		if (file2 != null) {
		    localSources[numberOfLocalSources++] = file2;
		} else {
		    remoteSources[numberOfRemoteSources++] = url;
		}
	    }

	    if (numberOfLocalSources != localSources.length) {
		File[] sources = new File[numberOfLocalSources];
		System.arraycopy(localSources, 0, sources, 0,
				 numberOfLocalSources);
		localSources = sources;
	    }

	    if (numberOfRemoteSources != remoteSources.length) {
		URL[] sources = new URL[numberOfRemoteSources];
		System.arraycopy(remoteSources, 0, sources, 0,
				 numberOfRemoteSources);
		remoteSources = sources;
	    }
	} else {
	    localSources = new File[0];
	    remoteSources = new URL[0];
	}

	entry = new Entry(schemaId, baseName, System.currentTimeMillis(),
			  localSources, remoteSources);

	//

	entries.put(schemaId, entry);
	saveEntries();

	return entry;
    }

    /**
     * Deletes a Schema instance.
     *
     * @param id
     *	id of a schema passed to {@link #save save}.
     * @return
     *	the deleted schema (as an entry) or null if no such schema.
     */
    public Entry delete(String id)
	throws IOException
    {
	Entry entry = (Entry) entries.remove(id);
	if (entry != null) {
	    entry.getSchemaFile().delete();
	    File file = entry.getGeneralEntitiesFile();
	    if (file != null) {
		file.delete();
	    }

	    saveEntries();
	}

	return entry;
    }

    /**
     * Deletes all Schema instances.
     */
    public void deleteAll()
	throws IOException
    {
	entries.clear();
	FileUtil.emptyDir(directory);
	saveEntries();
    }

    /**
     * Returns the Schema instance having the specified id.
     *
     * @param id
     *	id of a schema passed to {@link #save save}.
     * @return
     *	the serialized {@link Entry entry} having the specified id or null if
     *	no such schema or if the serialized schema is obsolete.
     */
    public Entry get(String id)
    {
	Entry entry = (Entry) entries.get(id);
	if (entry != null) {
	    boolean upToDate = true;

	    if (checkLocalSources) {
		long serializationDate = entry.serializationDate;
		File[] sources = entry.localSources;

		for (int i = 0; i < sources.length; ++i) {
		    File file = sources[i];

		    if (! (file.isFile() &&
			   file.lastModified() < serializationDate)) {
			upToDate = false;
			break;
		    }
		}
	    }

	    if (upToDate && checkRemoteSources) {
		long serializationDate = entry.serializationDate;
		URL[] sources = entry.remoteSources;

		for (int i = 0; i < sources.length; ++i) {
		    if (lastModified(sources[i]) >= serializationDate) {
			upToDate = false;
			break;
		    }
		}
	    }

	    if (! upToDate) {
		trace("Serial '" + id + "' is obsolete.");

		entry = null;

		try {
		    delete(id);
		} catch (IOException ex) {
		}
	    } else {
		trace("Serial '" + id + "' is up to date.");
	    }
	} else {
	    trace("Schema '" + id + "' not found.");
	}

	return entry;
    }

    private static final long lastModified(URL url)
    {
	URLConnection connection;
	long lastModified;

        try {
            connection = url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.setIfModifiedSince(0);
            connection.connect();

	    lastModified = connection.getLastModified();
	    if (lastModified <= 0) {
		// Unknown date: consider the source as modified.
		lastModified = Long.MAX_VALUE;
	    }
	} catch (IOException ex) {
	    lastModified = Long.MAX_VALUE;
	}

	return lastModified;
    }

    //

    private static final boolean trace = false;

    private static final void trace(String msg)
    {
	if (trace) {
	    System.out.println(msg);
	}
    }

    //

    // A "directory.txt" not newer than this date is discarded.
    private static final long releaseDate = 1112614365416L;

    private void initEntries()
	throws IOException
    {
	boolean ok = false;

	File file = new File(directory, "directory.txt");

	if (file.isFile() && file.lastModified() > releaseDate) {
	    ok = loadEntries(file);
	}

	if (! ok) {
	    //
	    // 'directory.txt' does not exist or is corrupted.
	    //

	    entries = new HashMap();
	    FileUtil.emptyDir(directory);
	    saveEntries();
	}
    }

    private boolean loadEntries(File file)
	throws IOException
    {
	entries = new HashMap();

	String[] lines = StringUtil.split(FileUtil.loadString(file, "UTF-8"), '\n');

	final int IN_OUTSIDE = 0;
	final int IN_ENTRY = IN_OUTSIDE + 1;
	final int PARSED_ID = IN_ENTRY + 1;
	final int PARSED_BASENAME = PARSED_ID + 1;
	final int PARSED_DATE = PARSED_BASENAME + 1;

	boolean ok = true;
	int state = IN_OUTSIDE;
	int lineno = 1;

	String id = null;
	String baseName = null;
	long serializationDate = -1; // Initialized for the compiler.
	ArrayList localSources = new ArrayList();  // of File
	ArrayList remoteSources = new ArrayList(); // of URL

	parse:
	for (int i = 0; i < lines.length; ++i) {
	    String line = lines[i].trim();

	    if (line.length() == 0 || line.charAt(0) == '#') {
		continue;
	    }

	    switch (state) {
	      case IN_OUTSIDE:
		if ("{".equals(line)) {
		    state = IN_ENTRY;
		} else {
		    syntaxError(file, lineno,
			"expected '{', found '" + line + "'");
		    ok = false;
		    break parse;
		}
		break;

	      case IN_ENTRY:
		id = line;
		if ("-".equals(id)) {
		    id = "";
		}
		state = PARSED_ID;
		break;

	      case PARSED_ID:
		baseName = line;

		File serFile = new File(directory, baseName + ".ser");
		if (! serFile.isFile()) {
		    syntaxError(file, lineno,
			"'" + serFile + "' is not a file");
		    ok = false;
		    break parse;
		}

		state = PARSED_BASENAME;
		break;

	      case PARSED_BASENAME:
		try {
		    serializationDate = Long.parseLong(line);
		} catch (NumberFormatException ex) {
		    serializationDate = -1;
		}

		if (serializationDate <= 0) {
		    syntaxError(file, lineno,
			"expected date in ms since Epoch, found '" +
			 line + "'");
		    ok = false;
		    break parse;
		}

		state = PARSED_DATE;
		break;

	      case PARSED_DATE:
		if ("}".equals(line)) {
		    File[] localSources2 = new File[localSources.size()];
		    localSources.toArray(localSources2);

		    URL[] remoteSources2 = new URL[remoteSources.size()];
		    remoteSources.toArray(remoteSources2);

		    Entry entry = new Entry(id, baseName, serializationDate, 
					    localSources2, remoteSources2);
		    entries.put(id, entry);

		    id = null;
		    baseName = null;
		    serializationDate = -1;
		    localSources.clear();
		    remoteSources.clear();

		    state = IN_OUTSIDE;
		    break;
		}

		// Source URL.
		URL url = null;

		try {
		    url = new java.net.URL(line);
		} catch (MalformedURLException ex) {
		}

		File localSource = null;

		if (url != null && line.startsWith("file:")) {
		    localSource = URLUtil.urlToFile(url);
		    if (localSource == null) {
			url = null;
		    }
		}
		
		if (url == null) {
		    syntaxError(file, lineno,
			"expected URL, found '" + line + "'");
		    ok = false;
		    break parse;
		}

		if (localSource != null) {
		    localSources.add(localSource);
		} else {
		    remoteSources.add(url);
		}
		break;
	    }

	    ++lineno;
	}

	if (state != IN_OUTSIDE) {
	    syntaxError(file, lineno, "unexpected end of file");
	    ok = false;
	}
	
	return ok;
    }

    private static final void syntaxError(File file, int lineno, String msg)
    {
	trace("Syntax error in file '" + file + "' at line " +
	 lineno + ":\n" + msg);
    }

    //

    private void saveEntries()
	throws IOException
    {
	StringBuffer buffer = new StringBuffer();

	buffer.append("# Created by " +
		 "com.obdelio.xml.wxs.validate.SerializedSchemas.\n");
	buffer.append("# PLEASE DO NOT EDIT!\n");

	Iterator iter = entries.values().iterator();
	while (iter.hasNext()) {
	    Entry entry = (Entry) iter.next();

	    buffer.append("{\n");

	    // An empty id is saved as "-".
	    buffer.append(entry.id.length() == 0? "-" : entry.id);
	    buffer.append('\n');

	    buffer.append(entry.baseName);
	    buffer.append('\n');

	    buffer.append(Long.toString(entry.serializationDate));
	    buffer.append('\n');

	    for (int i = 0; i < entry.localSources.length; ++i) {
		buffer.append(FileUtil.fileToURL(entry.localSources[i]).toExternalForm());
		buffer.append('\n');
	    }

	    for (int i = 0; i < entry.remoteSources.length; ++i) {
		buffer.append(entry.remoteSources[i].toExternalForm());
		buffer.append('\n');
	    }

	    buffer.append("}\n");
	}

	File file = new File(directory, "directory.txt");
	FileUtil.saveString(buffer.toString(), file, "UTF-8");
    }
}
