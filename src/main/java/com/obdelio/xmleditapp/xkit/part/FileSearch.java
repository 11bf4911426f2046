package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.CharSequenceUtil;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
   Search the files of some referenced directory and, optionally, those of
   its descendant directories, possibly restricted by a file name pattern
   and by a query on their XML contents.
*/

final class FileSearch extends DefaultHandler implements LexicalHandler {
    public final Drive drive;
    public final String startFolder;
    public final boolean recurse;
    public final GlobMatcher glob;
    public final Query query;
    public final MIMETypes mimeTypes;
 
    public final String startFolderPrefix;
    public final int startFolderPrefixLength;

    private Stack<DirItem> dirStack;
    private String afterPath;

    /**
       @param drive
       The drive containing the files to be searched.
       @param startFolder
       Path of referenced directory in <code>drive</code>.
       @param recurse
       When true, search some or all files in <code>startFolder</code>'s
       descendants as well.
       @param glob
       File path pattern. If supplied, it restricts the file paths to be 
       searched. If null, any XML file path is searched. 
       @param query
       Search query. If supplied, it restricts the XML file paths to be 
       searched. If null, all XML file paths (restricted or not by 
       <code>glob</code>) are searched.
       @param mimeTypes
       If not null, compare file's MIME type to known MIME types to determine 
       whether it is an XML file. If a file's MIME type is known and not one 
       of the XML MIME types known by MIMETypes, then it is not considered 
       an XML file.
       If null, determine whether a file is an XML file based solely on 
       its content type and its name.
    */    
    public FileSearch(Drive drive, String startFolder, boolean recurse, 
                      GlobMatcher glob, Query query, MIMETypes mimeTypes)
    {
        this.drive = drive;
        this.startFolder = startFolder;
        this.recurse = recurse;
        this.glob = glob;
        this.query = query;
        this.mimeTypes = mimeTypes;

        if ("/".equals(startFolder)) {
            startFolderPrefix = "/";
            startFolderPrefixLength = 1;
        } else {
            startFolderPrefix = startFolder + '/';
            startFolderPrefixLength = startFolderPrefix.length();
        }
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(startFolder);
        if (!startFolder.endsWith("/")) {
            sb.append('/');
        }
        if (recurse) {
            sb.append('/');
        }
        if (glob == null) {
            sb.append("(any XML file)");
        } else {
            sb.append(glob);
        }

        if (query != null) {
            sb.append('\n');
            sb.append(query);
        }

        return sb.toString();
    }

   /**
      A file examined by the search. See {@link Hit} for the files
      which match.

      @see FileSearch#findFirst
      @see FileSearch#findNext
    */
    public static class Candidate {
        public final String filePath;
        public final boolean isHit;

        public Candidate(String filePath) {
            this(filePath, false);
        }

        protected Candidate(String filePath, boolean isHit) {
            this.filePath = filePath;
            this.isHit = isHit;
        }

        @Override public String toString() {
            return filePath;
        }
    }

   /**
      A candidate file which matches the search.

      @see FileSearch#findFirst
      @see FileSearch#findNext
    */
    public static final class Hit extends Candidate {
        public final String contentType;
        public final Icon icon;
        // May be null.
        public final int[] elementPath;
        public final String detailTag;
        public final String detailBefore;
        public final String detailSearched;
        public final String detailAfter;

        public Hit(String filePath,  String contentType, Icon icon) {
            this(filePath,  contentType, icon, 
                 null, null, null, null, null);
        }

        public Hit(String filePath,  String contentType, Icon icon,
                   int[] elementPath, String detailTag,
                   String detailBefore, String detailSearched, String detailAfter)
        {
            super(filePath, true);
            this.contentType = contentType;
            this.icon = icon;
            this.elementPath = elementPath;
            this.detailTag = detailTag;
            this.detailBefore = detailBefore;
            this.detailSearched = detailSearched;
            this.detailAfter = detailAfter;
        }

        /**
           Return a String containing HTML markup, suitable for debug
           purposes.
        */
        public String toDebugString() {
            StringBuilder sb = new StringBuilder("Hit[filePath=\"");
            sb.append(filePath);
            sb.append('"');

            if (contentType != null) {
                sb.append(", contentType=");
                sb.append(contentType);
            }

            if (icon != null) {
                sb.append(", icon=");
                sb.append(icon);
            }
            
            if (elementPath != null) {
                sb.append(", elementPath=");
                toFragment(elementPath, sb);
            }

            if (detailSearched != null) {
                sb.append(", detail=\"");
                if (detailTag != null) {
                    sb.append("<tt>");
                    sb.append(detailTag);
                    sb.append("</tt>");
                }
                if (detailBefore != null) {
                    sb.append(detailBefore);
                }
                if (detailSearched != null && detailSearched.length() > 0) {
                    sb.append("<b>");
                    sb.append(detailSearched);
                    sb.append("</b>");
                }
                if (detailAfter != null) {
                    sb.append(detailAfter);
                }
                sb.append('"');
            }

            sb.append(']');
            return sb.toString();
        }

        /**
           Return the "element(/i/j/...)" string corresponding to elementPath.
        */
        public static String toFragment(int[] elementPath) {
            StringBuilder sb = new StringBuilder();
            toFragment(elementPath, sb);
            return sb.toString();
        }

        public static void toFragment(int[] elementPath, StringBuilder sb) {
            if (elementPath != null && elementPath.length > 0) {
                sb.append("element(");
                for (int index : elementPath) {
                    sb.append('/');
                    sb.append(Integer.toString(index));
                }
                sb.append(')');
            }
        }
    }

   /**
      XML name matcher.
    */
    public static final class NameMatcher {
        public final String namespace;
        public final String prefix;
        public final String localPart;

        public static NameMatcher parse(String spec) 
            throws IllegalArgumentException
        {
            if (spec == null || (spec = spec.trim()).length() == 0) {
                throw new IllegalArgumentException(Msg.msg("voidSpec"));
            }

            String namespace = null;
            String prefix = null;
            String localPart;

            // namespace-name ::= "{" namespace "}" local-part
            int closeBrace;
            if (spec.charAt(0) == '{' && 
                (closeBrace = spec.lastIndexOf('}')) > 0) {
                namespace = spec.substring(1, closeBrace);
                if ("*".equals(namespace)) {
                    namespace = null;
                }
                spec = spec.substring(closeBrace+1);
            } else {
                // qname ::= prefix ":" local-part
                int colon = spec.indexOf(':'); 
                if (colon >= 0) {
                    prefix = spec.substring(0, colon);
                    if ("*".equals(prefix)) {
                        prefix = null;
                    } else if (!XMLText.isNCName(prefix)) {
                        throw new IllegalArgumentException
                            (Msg.msg("notAnNCName", prefix));
                    } else {
                        prefix += ':';
                    }
                    spec = spec.substring(colon + 1);
                }
            }

            // local-part ::= "*" | ncname
            if ("*".equals(spec)) {
                localPart = null;
            } else if (!XMLText.isNCName(spec)) {
                throw new IllegalArgumentException(Msg.msg("notAnNCName", spec));
            } else {
                localPart = spec;
            }
            
            return new NameMatcher(namespace, prefix, localPart);
        }

        public NameMatcher(String namespace, String prefix, String localPart) {
            this.namespace = namespace;
            this.prefix = prefix;
            this.localPart = localPart;
        }

        public boolean matches(String nsURI, String localName, String qName) {
            if (localPart != null && !localPart.equals(localName)) {
                return false;
            }

            if (namespace != null && !namespace.equals(nsURI)) {
                return false;
            }
                    
            if (prefix != null && !qName.startsWith(prefix)) {
                return false;
            }

            return true;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            if (namespace != null) {
                sb.append('{');
                sb.append(namespace);
                sb.append('}');
            } else if (prefix != null) {
                sb.append(prefix);
            }
            if (localPart == null) {
                sb.append('*');
            } else {
                sb.append(localPart);
            }
            return sb.toString();
        }
    }

    public enum Op { 
        EQUALS, CONTAINS, MATCHES;

        @Override public String toString() {
            switch (this) {
            case EQUALS:   return "=";
            case CONTAINS: return "=*";
            case MATCHES:  return "=~";
            default:       return "???";
            }
        }
    }

    public static final class Query {
        public final XNode.Type nodeType;
        public final NameMatcher nodeName;
        public final Op op;
        // Never empty. Never starts or ends with white space.
        public final String searchedText;
        public final Pattern searchedPattern; 
        // Reusable matcher of searchedPattern. May be null.
        public final Matcher textMatcher;
        public final boolean ignoreCase;
        // If not null, length is > 0. Refer to the nearest ancestor last.
        public final NameMatcher[] parents;

        /**
           Either a searched text alone or a node-spec followed by an
           operator and an optional searched text.

           <pre>
           query ::= text | node-spec? op text?
           node-spec ::= (name "/")* step
           step ::= name | "@" name | "comment()" 
                    | "processing-instruction(" pi-target? ")"
           name ::= "{" (namespace | "*") "}" local-part 
                    | (prefix ":")? local-part
           prefix ::= "*" | NCName
           local-part ::= "*" | NCName
           pi-target ::= "*" | Name
           op ::= "=" | "=*" | "=~"
           </pre>

           With operator "=~", the text is a regular expression.
        */
        public static Query parse(String spec, boolean ignoreCase)
            throws IllegalArgumentException 
        {
            if (spec == null || (spec = spec.trim()).length() == 0) {
                throw new IllegalArgumentException(Msg.msg("voidSpec"));
            }

            XNode.Type nodeType = XNode.Type.ELEMENT;
            NameMatcher nodeName = null;
            Op op = Op.CONTAINS;
            String searchedText = null;
            Pattern searchedPattern = null;
            NameMatcher[] parents = null;

            int indexOfOp = spec.indexOf('=');
            if (indexOfOp >= 0) {
                op = Op.EQUALS;

                int endOfOp = indexOfOp;
                if (indexOfOp + 1 < spec.length()) {
                    switch (spec.charAt(indexOfOp + 1)) {
                    case '*':
                        op = Op.CONTAINS;
                        ++endOfOp;
                        break;
                    case '~':
                        op = Op.MATCHES;
                        ++endOfOp;
                        break;
                    }
                }

                searchedText = spec.substring(endOfOp + 1).trim();
                if (searchedText.length() > 0 && op == Op.MATCHES) {
                    searchedPattern = parsePattern(searchedText, ignoreCase);
                    searchedText = null;
                }

                if ((spec = spec.substring(0, indexOfOp).trim()).length() > 0) {
                    String[] tailStep = new String[1];
                    parents = parseParents(spec, tailStep);

                    spec = tailStep[0];
                    if ("comment()".equals(spec)) {
                        nodeType = XNode.Type.COMMENT;
                    } else if (spec.startsWith("processing-instruction(")) {
                        nodeType = XNode.Type.PROCESSING_INSTRUCTION;
                        int closeParen = spec.lastIndexOf(')');
                        if (closeParen < 0) {
                            throw new IllegalArgumentException
                                (Msg.msg("invalidPISpec", spec));                            
                        }
                        nodeName = parsePITarget(spec.substring(23, closeParen));
                    } else if (spec.startsWith("@")) {
                        nodeType = XNode.Type.ATTRIBUTE;
                        nodeName = parseName(spec.substring(1));
                    } else {
                        nodeName = parseName(spec);
                    }
                }
            } else {
                searchedText = spec;
            }

            if (searchedText != null && searchedText.length() == 0) {
                op = Op.CONTAINS;
                searchedText = null;
            }

            return new Query(nodeType, nodeName, op, 
                             searchedText, ignoreCase, searchedPattern, parents);
        }

        public static Pattern parsePattern(String pattern, boolean ignoreCase) 
            throws IllegalArgumentException
        {
            int flags = ignoreCase ? 
                (Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE) : 0;

            try {
                return Pattern.compile(pattern, flags);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException
                    (Msg.msg("invalidPattern", pattern, ThrowableUtil.reason(e)));
            }
        }

        public static NameMatcher[] parseParents(String spec) 
            throws IllegalArgumentException
        {
            return parseParents(spec, null);
        }

        private static NameMatcher[] parseParents(String spec, String[] tailStep) 
            throws IllegalArgumentException
        {
            String[] steps = splitNodeSpec(spec);
             
            if (tailStep != null && steps.length > 0) {
                tailStep[0] = steps[steps.length - 1].trim();
            }

            NameMatcher[] parents = null;
            int len = (tailStep != null) ? 1 : 0;            
            if (steps.length > len) {
                parents = new NameMatcher[steps.length - len];

                for (int i = 0; i < parents.length; ++i) {
                    try {
                        parents[i] = NameMatcher.parse(steps[i].trim());
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException
                            (Msg.msg("invalidNameSpec", steps[i], 
                                     ThrowableUtil.reason(e)));
                    }
                }
            }

            return parents;
        }

        private static String[] splitNodeSpec(String spec) {
            ArrayList<String> list = new ArrayList<String>();

            boolean insideBraces = false;
            StringBuilder name = new StringBuilder();
            for (int i = 0, I = spec.length(); i < I; ++i) {
                char ch = spec.charAt(i);

                switch (ch) {
                case '/':
                    if (insideBraces) {
                        name.append(ch);
                    } else {
                        list.add(name.toString());
                        name = new StringBuilder();
                    }
                    break;
                case '}':
                    insideBraces = false;
                    name.append(ch);
                    break;
                case '{':
                    insideBraces = true;
                    name.append(ch);
                    break;
                default:
                    name.append(ch);
                    break;
                }
            }

            list.add(name.toString());
            return list.toArray(new String[list.size()]);
        }

        public static NameMatcher parseName(String spec) 
            throws IllegalArgumentException
        {
            try {
                return NameMatcher.parse(spec);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException
                    (Msg.msg("invalidNameSpec", spec, ThrowableUtil.reason(e)));
            }
        }

        public static NameMatcher parsePITarget(String target) 
            throws IllegalArgumentException
        {
            target = (target == null) ? null : target.trim();
            if (target == null || target.length() == 0 || "*".equals(target)) {
                return null;
            } else if (!XMLText.isName(target)) {
                throw new IllegalArgumentException(Msg.msg("notAName", target));
            } else {
                return new NameMatcher(null, null, target);
            }
        }

        /**
           @param nodeType
           One of COMMENT, PROCESSING_INSTRUCTION, ELEMENT, ATTRIBUTE.
           @param nodeName
           Can be null, which matches any name.
           @param op
           MATCHES requires a searchedPattern; EQUALS and CONTAINS do not 
           allow one.
           @param searchedText
           Can be null. White space is collapsed; if this gives 
           a void string, null is used instead.
           @param searchedPattern
           Can be null.
           @param parents
           Can be null. If not null, refer to the nearest ancestor last.
        */
        public Query(XNode.Type nodeType,
                     NameMatcher nodeName, 
                     Op op, String searchedText, boolean ignoreCase,
                     Pattern searchedPattern, NameMatcher[] parents) 
        {
            switch (nodeType) {
            case COMMENT: case PROCESSING_INSTRUCTION:
            case ELEMENT: case ATTRIBUTE:
                break;
            default:
                throw new IllegalArgumentException("'" + nodeType + "'" +
                                                   ", notType not supported");
            }

            this.nodeType = nodeType;
            this.nodeName = nodeName;
            this.op = op;
            if (searchedText != null) {
                searchedText = XMLText.collapseWhiteSpace(searchedText);                
                if (searchedText.length() == 0) {
                    searchedText = null;
                }
            }
            this.searchedText = searchedText;
            this.ignoreCase = ignoreCase;
            this.searchedPattern = searchedPattern;
            this.textMatcher = (searchedPattern == null) ? 
                null : searchedPattern.matcher("");

            if (parents != null && parents.length == 0) {
                parents = null;
            }
            this.parents = parents;

            boolean error = false;

            switch (op) {
            case EQUALS:    
            case CONTAINS:  
                error = (searchedPattern != null); 
                break;
            case MATCHES:  
                error = (searchedPattern == null); 
                break;
            default:
                error = true;
                break;
            }

            if (error) {
                throw new IllegalArgumentException("'" + op + "'" + 
                                                   ", inconsistent op");
            }
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();

            boolean isEmpty = true;
            if (parents != null || nodeType != XNode.Type.ELEMENT || nodeName != null) {
                isEmpty = false;

                if (parents != null) {
                    for (NameMatcher nn : parents) {
                        sb.append(nn);
                        sb.append('/');
                    }
                }

                switch (nodeType) {
                case COMMENT:
                    sb.append("comment()");
                    break;
                case PROCESSING_INSTRUCTION:
                    sb.append("processing-instruction(");
                    if (nodeName != null && nodeName.localPart != null) {
                        sb.append(nodeName.localPart);
                    }
                    sb.append(')');
                    break;
                case ATTRIBUTE:
                    sb.append('@');
                    /* fall through */
                case ELEMENT:
                    if (nodeName != null) {
                        sb.append(nodeName);
                    } else {
                        sb.append('*');
                    }
                    break;
                }

                sb.append(' ');
            }

            if (!isEmpty || op != Op.CONTAINS) {
                sb.append(op);
                if (searchedText != null || searchedPattern != null) {
                    sb.append(' ');
                }
            }

            if (searchedPattern != null) {
                sb.append(searchedPattern.pattern());
            } else if (searchedText != null) {
                sb.append(searchedText);
            }

            return sb.toString();
        }
    }

    /**
       Find the first candidate file, following <code>afterPath</code>
       if this path is specified and exists.

       @return
       A {@link Hit} if the file matches, a plain {@link Candidate} 
       otherwise. Null if there is no such file.
    */
    public Candidate findFirst(String afterPath) throws IOException {
        PropertyList[] listing = drive.getProperties(startFolder, PROP_NAMES, true);
        if (listing.length == 0 || !listing[0].isDirectory()) {
            return null;
        }

        dirStack = new Stack<DirItem>();

        if (afterPath == null || 
            !afterPath.startsWith(startFolderPrefix) || 
            !drive.exists(afterPath)) 
        {
            afterPath = null;
        }
        this.afterPath = afterPath;

        dirStack.push(new DirItem(listing));

        return findNext();
    }

    /**
       Find the next candidate file. Null if there is no such file.
    */
    public Candidate findNext() throws IOException {
        Candidate candidate = null;

        while (next()) {
            if ((candidate = find()) != null) {
                break;
            }
        }

        return candidate;
    }

    private static final class DirItem {
        public final PropertyList[] listing;
        public int index;

        public DirItem(PropertyList[] listing) {
            this.listing = listing;
        }
    }

    private boolean next() throws IOException {
        DirItem dir = dirStack.peek();
        int N = dir.listing.length;
        PropertyList item;

        while (dir.index + 1 < N) {
            dir.index++;
            item = dir.listing[dir.index];
            if (item.isDirectory()) {
                if (recurse) {
                    PropertyList[] listing = drive.getProperties
                        (item.path, PROP_NAMES, true);
                    if (listing.length > 0 && listing[0].isDirectory()) {
                        dirStack.push(new DirItem(listing));
                        return next();
                    }
                }
            } else {
                if (afterPath == null) {
                    return true;
                } else if (afterPath != null && item.path.equals(afterPath)) {
                    afterPath = null;
                }
            }
        }

        if (dirStack.size() > 1) {
            DirItem poppedDir = dirStack.pop();
            if (afterPath != null && poppedDir.listing[0].path.equals(afterPath)) {
                afterPath = null;
            }
            return next();
        }

        return false;
    }

    private static final String[] PROP_NAMES = new String[] {
        "IS_DIRECTORY",
        "CONTENT_TYPE"
    };
        
    private Candidate find() throws IOException {
        DirItem dir = dirStack.peek();
        PropertyList item = dir.listing[dir.index];
        assert !item.isDirectory();

        String fileName = PathUtil.getName(item.path);

        if (glob != null && !glob.matches(fileName)) {
            return new Candidate(relativize(item.path));
        }

        String contentType = item.getContentType();
        Icon icon = null;
        MIMETypes.Info info = null;

        if (mimeTypes != null) {
            info = mimeTypes.get(contentType, fileName);
        }

        if (info != null) {
            if (glob == null && (!info.isXMLDocument() || info.isImage())) {               
                return new Candidate(relativize(item.path));
            }

            if (contentType == null) {
                contentType = info.mimeType;
            }
            icon = info.icon;
        } else {
            if (glob == null) {
                if (!MIMETypes.isXMLText(contentType, fileName)) {
                    return new Candidate(relativize(item.path));
                }
            }
        }

        Candidate candidate = null;

        if (query == null) {
            candidate = new Hit(relativize(item.path), contentType, icon);
        } else {
            candidate = query(item.path, contentType, icon);
            if (candidate == null) {
                candidate = new Candidate(relativize(item.path));
            }
        }

        return candidate;
    }

    private String relativize(String path) {
        assert path.startsWith(startFolderPrefix);
        return path.substring(startFolderPrefixLength);
    }
    
    private static final class TextRange {
        public final String text;
        public final int start;
        public final int end;

        public TextRange(String text) {
            this(text, 0, text.length()); 
        }

        public TextRange(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final class HitException extends SAXException {
        public final int[] elementPath;
        public final String detailTag;
        public final String detailBefore;
        public final String detailSearched;
        public final String detailAfter;

        public HitException(String detailTag, TextRange text)  {
            int size = elementStack.size();
            elementPath = new int[size];
            for (int i = 0; i < size; ++i) {
                elementPath[i] = elementStack.get(i).index;
            }
            this.detailTag = detailTag;
            if (text != null) {
                detailBefore = text.text.substring(0, text.start);
                detailSearched = text.text.substring(text.start, text.end);
                detailAfter = text.text.substring(text.end);
            } else {
                detailAfter = null;
                detailSearched = null;
                detailBefore = null;
            }
        }
    }

    private Hit query(String filePath, String contentType, Icon icon) {
        Hit hit = null;
        InputStream stream = null;

        try {
            stream = drive.openInputStream(filePath);
            InputSource in = new InputSource(stream);
            in.setSystemId(PathUtil.toURL(filePath, 
                                          drive.getRootURI()).toExternalForm());

            XMLReader parser = createParser();

            elementStack = new Stack<ElementItem>();
            elementChars = new char[1024];
            elementCharCount = 0;
            insideDTD = false;
            charSeq = null;

            parser.parse(in);
        } catch (HitException e) {
            hit = new Hit(relativize(filePath), contentType, icon,
                          e.elementPath, e.detailTag,
                          e.detailBefore, e.detailSearched, e.detailAfter);
        } catch (Exception e) {
            // Ignore.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            elementStack = null;
            elementChars = null;
            elementCharCount = 0;
            insideDTD = false;
            charSeq = null;
        }

        return hit;
    }

    //
    // SAX to search XML document
    //

    private SAXParserFactory factory;
    private Stack<ElementItem> elementStack;
    private char[] elementChars;
    private int elementCharCount;
    private boolean insideDTD;
    private CharArray charSeq;

    private XMLReader createParser() 
        throws ParserConfigurationException, SAXException 
    {
        if (factory == null) {
            factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", 
                               true);
            factory.setValidating(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", 
                               false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", 
                               false);
            factory.setXIncludeAware(false);
            
            try {
                factory.setFeature("http://apache.org/xml/features/allow-java-encodings", 
                                   true);
            } catch (Exception e) {
            }
        }

        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();

        reader.setProperty("http://xml.org/sax/properties/lexical-handler", 
                           this);

        reader.setEntityResolver(this);
        reader.setDTDHandler(this);
        reader.setContentHandler(this);
        reader.setErrorHandler(this);

        return reader;
    }

    @Override public InputSource 
        resolveEntity(String publicID, String systemID) 
        throws SAXException, IOException 
    {
        return XMLCatalogs.getEntityResolver().
            resolveEntity(publicID, systemID);
    }
        
    @Override public void
        startElement(String nsURI, String localName, String qName, 
                     Attributes attributes) 
        throws SAXException 
    {
        searchElementChars();

        int index = 1;
        ElementItem parent = topElementItem();
        if (parent != null) {
            index = ++parent.childElementCount;
        }

        boolean matches = false;
        if (query.nodeType == XNode.Type.ELEMENT &&
            (query.nodeName == null || 
             query.nodeName.matches(nsURI, localName, qName))) 
        {
            matches = parentsMatches();
        }

        elementStack.push(new ElementItem(nsURI, localName, qName, index, 
                                          matches));

        if (query.nodeType == XNode.Type.ATTRIBUTE &&
            parentsMatches()) 
        {
            Attributes2 attributes2 = null; 
            if (attributes instanceof Attributes2) {
                attributes2 = (Attributes2) attributes;
            }

            for (int i = 0, I = attributes.getLength(); i < I; ++i) {
                if (attributes2 == null || attributes2.isSpecified(i)) {
                    nsURI = attributes.getURI(i);
                    localName = attributes.getLocalName(i);
                    qName = attributes.getQName(i);

                    if (!qName.startsWith("xmlns") &&
                        (query.nodeName == null || 
                         query.nodeName.matches(nsURI, localName, qName))) 
                    {
                        TextRange text = matchedText
                            (attributes.getValue(i));
                        if (text != null) {
                            throw new HitException(elementStack.peek().qName + 
                                                   "/@" + qName, text);
                        }
                    }
                }
            }
        }
    }

    private static final class ElementItem {
        public final String nsURI;
        public final String localName;
        public final String qName;
        public final int index; // [1, n] relative to parent element
        public final boolean matches;
        public int childElementCount;

        public ElementItem(String nsURI, String localName, String qName, 
                           int index, boolean matches) {
            this.nsURI = nsURI;
            this.localName = localName;
            this.qName = qName;
            this.index = index;
            this.matches = matches;
        }
    }

    private boolean parentsMatches() {
        if (query.parents != null) {
            int i = elementStack.size() - 1;

            for (int j = query.parents.length - 1; j >= 0; --j) {
                if (i >= 0) {
                    ElementItem pp = elementStack.get(i);
                    if (!query.parents[j].matches(pp.nsURI, pp.localName, pp.qName)) {
                        return false;
                    }
                    i--;
                } else {
                    return false;
                }
            }
        }

        return true;
    }
    
    private void searchElementChars() throws HitException {
        ElementItem item = topElementItem();

        if (item != null && item.matches) {
            TextRange text = matchedText(elementChars, elementCharCount);
            if (text != null) {
                throw new HitException(item.qName, text);
            }
        }

        elementCharCount = 0;
    }
    
    private ElementItem topElementItem() {
        return (elementStack.size() > 0) ? elementStack.peek() : null;
    }

    private TextRange matchedText(String chars) {
        chars = XMLText.collapseWhiteSpace(chars);
        return getMatchedText(chars);
    }

    private TextRange matchedText(char[] chars, int length) {
        while (length > 0 && chars[length - 1] == ' ') {
            --length;
        }

        if (charSeq == null) {
            charSeq = new CharArray(chars, 0, length);
        } else {
            charSeq.set(chars, 0, length);
        }

        return getMatchedText(charSeq);
    }

    private TextRange getMatchedText(CharSequence seq) {
        int index;
        String searchedText;

        if ((searchedText = query.searchedText) != null) {
            index = CharSequenceUtil.indexOf(seq, searchedText, 0, query.ignoreCase);
            if (index < 0) {
                return null;
            }

            int length = searchedText.length();
            if (query.op == Op.EQUALS) {
                if (index != 0 || length != seq.length()) {
                    return null;
                } else {
                    return new TextRange(seq.toString());
                }
            } else {
                return new TextRange(seq.toString(), index, index + length);
            }
        } else if ((query.textMatcher) != null) {
            query.textMatcher.reset(seq);
            if (!query.textMatcher.find()) {
                return null;
            } else {
                return new TextRange(seq.toString(), 
                                     query.textMatcher.start(),
                                     query.textMatcher.end()); 
            }
        } else {
            return new TextRange(seq.toString());
        }
    }

    @Override public void
        characters(char ch[], int start, int length) throws SAXException
    {
        ElementItem item = topElementItem();
        if (item != null && item.matches) {
            if (elementCharCount + length > elementChars.length) {
                int newSize = Math.max(elementCharCount + length, 
                                       2*elementChars.length);
                char[] newChars = new char[newSize];
                if (elementCharCount > 0) {
                    System.arraycopy(elementChars, 0, newChars, 0, 
                                     elementCharCount);
                }
                elementChars = newChars;
            }

            char previousCh = (elementCharCount > 0) ?
                elementChars[elementCharCount - 1] : ' ';

            for (int i = start, I = start + length; i < I; ++i) {
                char currentCh = ch[i];

                if (XMLText.isXMLSpace(currentCh)) {
                    currentCh = ' ';
                }

                if (currentCh != ' ' || previousCh != ' ') {
                    elementChars[elementCharCount++] = currentCh;
                    previousCh = currentCh;
                }
            }
        }
    }

    @Override public void
        endElement(String nsURI, String localName, String qName) 
        throws SAXException
    {
        searchElementChars();
        elementStack.pop();
    }

    @Override public void 
        processingInstruction(String target, String value) 
        throws SAXException 
    {
        if (!insideDTD) {
            searchElementChars();

            if (query.nodeType == XNode.Type.PROCESSING_INSTRUCTION) {
                String name = (query.nodeName != null) ? 
                    query.nodeName.localPart : null;

                if (name == null || name.equals(target)) {
                    if (parentsMatches()) {
                        TextRange text = matchedText(value);
                        if (text != null) {
                            StringBuilder sb = new StringBuilder();
                            ElementItem item = topElementItem();
                            if (item != null) {
                                sb.append(item.qName);
                            }
                            sb.append("/processing-instruction(");
                            sb.append(target);
                            sb.append(')');

                            throw new HitException(sb.toString(), text);
                        }
                    }
                }
            }
        }
    }
         
    @Override public void 
        comment(char[] ch, int start, int length) 
        throws SAXException 
    {
        if (!insideDTD) {
            searchElementChars();

            if (query.nodeType == XNode.Type.COMMENT &&
                parentsMatches()) 
            {
                TextRange text = matchedText(new String(ch, start, length));
                if (text != null) {
                    String fragment = "/comment()";

                    ElementItem item = topElementItem();
                    if (item != null) {
                        fragment = item.qName + fragment;
                    }

                    throw new HitException(fragment, text);
                }
            }
        }
    }

    @Override public void
        startDTD(String name, String publicId, String systemId) 
        throws SAXException 
    {
        insideDTD = true;
    }

    @Override public void endDTD() throws SAXException {
        insideDTD = false;
    }

    @Override public void startEntity(String name) throws SAXException {
    }

    @Override public void endEntity(String name) throws SAXException {
    }

    @Override public void startCDATA() throws SAXException {
    }

    @Override public void endCDATA() throws SAXException {
    }
}
