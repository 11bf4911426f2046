/*
 * Abstract base for the command-line tools. It parses the options that every tool shares, removes
 * them from the argument list, and hands the remaining arguments to the subclass's doRun. It also
 * acts as the Console that loaders report through. run always calls parseOptions before doRun, so
 * every option field is set before doRun reads it. Subclasses that override parseOptions call
 * super first and then strip their own options. All messages pass through showMessage to err.
 * usage, and reportError with a positive exit code, end the JVM.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.SubDocumentTypeCacheImpl;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

abstract class Processor
    implements Console
{
    protected Processor()
    {}

    /**
     * Scans the arguments left to right. Each recognised common option is consumed together with
     * its value, if it takes one. Every other argument, including unknown dashed options, is kept
     * in its original order for the subclass. For example, "-v -cache dir a.xml -s x.xsd" returns
     * ["a.xml", "-s", "x.xsd"], sets verbose to 1 and installs the cache. Both -v and -vv assign
     * verbose, so the last one given wins.
     */
    protected String[] parseOptions( String[] args )
    {
        ArrayList<XInclusionScheme> schemes = new ArrayList<XInclusionScheme>();
        ArrayList<String> patterns = new ArrayList<String>();

        for( int i = 0; i < args.length; ++i ) {
            String arg = args[i];

            if( "-E".equals( arg ) ) {
                // Options take effect in order, so any message printed while handling an earlier
                // option has already gone to System.err.
                errIsOut = true;
                err = System.out;
            } else if( "-vv".equals( arg ) ) {
                verbose = 2;
            } else if( "-v".equals( arg ) ) {
                verbose = 1;
            } else if( "-xi".equals( arg ) ) {
                schemes.add( XIncludeScheme.INSTANCE );
            } else if( "-inclscheme".equals( arg ) ) {
                // usage() calls System.exit and never returns, so the ++i below is reached only
                // when a value follows.
                if( i + 1 >= args.length ) {
                    usage();
                }
                ++i;
                String name = args[i];

                XInclusionScheme scheme = null;
                String reason = null;

                try {
                    // The name must be fully qualified, and the class needs an accessible
                    // no-argument constructor. Any failure is caught as Throwable and reported
                    // through usage(), which exits. This includes a class that is not found, a
                    // constructor that throws, and a ClassCastException from a class that is not
                    // an XInclusionScheme.
                    Class<?> c = Class.forName( name );
                    scheme = (XInclusionScheme)
                        c.getDeclaredConstructor().newInstance();
                } catch( Throwable e ) {
                    reason = ThrowableUtil.detailedReason( e );
                }

                // scheme is still null only when the try block threw, so reason is set here.
                if( scheme == null ) {
                    usage( "Cannot instantiate class \"" + name +
                           "\" as an XInclusionScheme: " + reason );
                } else  {
                    schemes.add( scheme );
                }
            } else if( "-cache".equals( arg ) ) {
                if( i + 1 >= args.length ) {
                    usage();
                }
                ++i;
                // The cache is set up during parsing, so its info messages appear only when -v or
                // -vv came earlier on the command line.
                initSchemaCache( args[i] );
            } else if( "-rncencoding".equals( arg ) ) {
                if( i + 1 >= args.length ) {
                    usage();
                }
                ++i;
                rncEncoding = args[i];
            } else {
                patterns.add( arg );
            }
        }

        // The field stays null when neither -xi nor -inclscheme was given. Schemes keep
        // command-line order, and repeats such as -xi given twice are kept.
        if( schemes.size() > 0 ) {
            xInclusionSchemes = new XInclusionScheme[ schemes.size() ];
            schemes.toArray( xInclusionSchemes );
        }

        String[] newArgs;

        newArgs = new String[ patterns.size() ];
        patterns.toArray( newArgs );

        return newArgs;
    }

    /**
     * Creates the directory when it does not exist yet, then installs a process-wide sub-document
     * type cache on LoadDocument. If creation fails with an IOException, reportError exits with
     * status 2.
     */
    private void initSchemaCache( String dirName )
    {
        try {
            File dir = new File( dirName );

            if( !dir.isDirectory() ) {
                reportInfo( "Creating schema cache directory \"{0}\"...",
                            dirName );

                FileUtil.checkedMkdirs( dir );
            }

            reportInfo( "Using directory \"{0}\" as a schema cache.", dirName );

            LoadDocument.setSubDocumentTypeCache(
                new SubDocumentTypeCacheImpl( 3, dir ) );
        } catch( IOException e ) {
            reportError( 2,
                         "Cannot initialize schema cache using directory" +
                         "\"{0}\": {1}",
                         dirName,
                         ThrowableUtil.reason( e ) );
        }
    }

    protected void usage()
    {
        usage( null );
    }

    /**
     * Prints the optional error line, then the subclass's usage text and the options, then exits
     * with status 1. It never returns to the caller.
     */
    protected void usage( String message )
    {
        if( message != null ) {
            err.println( "*** error: " + message );
        }

        printUsage();
        printOptions();
        System.exit( 1 );
    }

    protected abstract void printUsage();

    /**
     * Subclasses print their own options first and then call this method, so the common options
     * come last.
     */
    protected void printOptions()
    {
        err.println( "Common options are:\n" +
                     "  -xi When loading a document, transclude XInclude" +
                     " elements.\n" +
                     "      Default: XInclude elements are treated as\n" +
                     "      any other element.\n" +
                     "      This option is equivalent to\n" +
                     "      \"-inclscheme " +
                     "com.obdelio.xml.xinclude.XIncludeScheme\".\n" +
                     "  -inclscheme class_name When loading a document, " +
                     "transclude\n" +
                     "      nodes specifying an inclusion directive " +
                     "belonging\n" +
                     "      to specified inclusion scheme.\n" +
                     "      Default: nodes specifying an inclusion directive\n" +
                     "      are treated as any other node.\n" +
                     "      Specifying several " +
                     "-inclscheme options is permitted.\n" +
                     "      Mixing -xi and -inclscheme options is permitted.\n" +
                     "  -cache schema_cache_dir Specifies the directory to be" +
                     " used\n" +
                     "      as a schema cache. " +
                     "This directory is automatically\n" +
                     "      created if it does not exist.\n" +
                     "      Default: do not cache schemas.\n" +
                     "      RELAX NG schemas can be cached only in memory\n" +
                     "      and not on disk.\n" +
                     "  -rncencoding encoding Specifies the encoding used" +
                     " for RELAX NG\n" +
                     "      compact syntax schemas.\n" +
                     "      Default: use platform default encoding.\n" +
                     "  -v Verbose." );
    }

    public void run( String[] args )
    {
        doRun( parseOptions( args ) );
    }

    protected abstract void doRun( String[] args );

    /**
     * A message with no arguments is printed as given. This keeps MessageFormat from treating
     * braces or apostrophes in a plain message as syntax. An exitCode of 0 or less reports the
     * error and returns, and a positive code ends the JVM with that status.
     */
    protected void reportError( int exitCode,
                                String pattern,
				Object... arguments )
    {
        String message;

	if( arguments.length == 0 ) {
            message = pattern;
        } else {
            message = MessageFormat.format( pattern, arguments );
        }

        showMessage( message, MessageType.ERROR );

        if( exitCode > 0 ) {
            System.exit( exitCode );
        }
    }

    /**
     * Uses the same formatting rule as reportError, but never exits.
     */
    protected void reportWarning( String pattern,
                                  Object... arguments )
    {
        String message;

	if( arguments.length == 0 ) {
            message = pattern;
        } else {
            message = MessageFormat.format( pattern, arguments );
        }

        showMessage( message, MessageType.WARNING );
    }

    /**
     * Shown only when verbose is at least 1, because showMessage filters INFO messages.
     */
    protected void reportInfo( String pattern,
			       Object... arguments )
    {
        String message;

	if( arguments.length == 0 ) {
            message = pattern;
        } else {
            message = MessageFormat.format( pattern, arguments );
        }

        showMessage( message, MessageType.INFO );
    }

    /**
     * Copies the list into an array, casting each element, and delegates to the array form. A null
     * or empty list prints nothing.
     */
    protected void reportLoadErrors( List<LoadError> loadErrors,
                                     boolean asWarnings )
    {
        int n;

        if( loadErrors == null || ( n = loadErrors.size() ) == 0 ) {
            return;
        }

        LoadError[] errors = new LoadError[ n ];
        int k = 0;

        for( Object item : loadErrors ) {
            errors[k++] = (LoadError) item;
        }

        reportLoadErrors( errors, asWarnings );
    }

    /**
     * Each entry is formatted by LoadErrorImpl.format and shown as a WARNING or an ERROR,
     * according to asWarnings. A null array prints nothing.
     */
    protected void reportLoadErrors( LoadError[] loadErrors,
                                     boolean asWarnings )
    {
        if( loadErrors == null ) {
            return;
        }

        MessageType type =
            asWarnings ? MessageType.WARNING : MessageType.ERROR;

        for( int i = 0; i < loadErrors.length; ++i ) {
            String message = LoadErrorImpl.format( loadErrors[i], asWarnings );
            showMessage( message, type );
        }
    }

    /**
     * Every diagnostic is shown as an ERROR, whatever its content.
     */
    protected void reportDiagnostics( Diagnostic[] diagnostics )
    {
        if( diagnostics == null ) {
            return;
        }

        for( int i = 0; i < diagnostics.length; ++i ) {
            Diagnostic diag = diagnostics[i];

            String message = DiagnosticImpl.format( diag );
            showMessage( message, MessageType.ERROR );
        }
    }

    // Implementation of Console

    public void showMessage( String message, MessageType type )
    {
	// ERROR and WARNING always print with their type as a prefix. INFO prints without a prefix,
	// and only at verbose 1 or more. Any other type needs -vv and goes to System.out even when -E
	// is not given.
	switch( type ) {
	case ERROR:
	case WARNING:
            err.print( type );
            err.print( ": " );
            err.println( message );
	    break;

	case INFO:
	    if( verbose >= 1 ) {
		err.println( message );
	    }
	    break;

	default:
	    if( verbose >= 2 ) {
		System.out.print( type );
		System.out.print( ": " );
		System.out.println( message );
	    }
	    break;
	}
    }

    //------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------

    // options

    protected String rncEncoding = null;
    /**
     * 0 by default, 1 after -v, 2 after -vv.
     */
    protected int verbose = 0;
    /**
     * Set by -E together with err.
     */
    protected boolean errIsOut = false;
    protected boolean testDetector = false;
    /**
     * Null unless an inclusion option was given. Validate's document type detector reads it for
     * every document it loads.
     */
    protected XInclusionScheme[] xInclusionSchemes = null;

    /**
     * Every message goes here except the extra-verbose messages.
     */
    protected PrintStream err = System.err;
}
