/*
 * Receives Lex2 parse callbacks and grows a DDocument tree from them, starting under startNode and
 * tracking the open element in curNode. Text is gathered in a char buffer and becomes a text node
 * only when the next tag, end tag or document end arrives. Attributes are gathered in parallel
 * arrays by elementAttribute and consumed by the next startElement. Each new node goes through an
 * HtmlDOMFixer, which may place it somewhere other than under curNode. Along the way the builder
 * tracks namespace declarations on two stacks, runs or defers scripts, loads style sheets and
 * embedded XML, and may restart the document on a charset directive; endDocument attaches deferred
 * event scripts and can apply an XSLT sheet to the result.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.encoding.CharIO;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/** 
 *	A simple class that builds up a W3C DOM from Lex2 events.
 */

public final class DOMBuilder implements LexCallback {

    private DDocument       doc;
    private ThePilot        pilot;
    /**
     * startNode is where the first child goes; curNode is the currently open node that new
     * children are added to, and startDocument resets it to startNode.
     */
    private DNode           startNode, curNode;
    private HtmlDOMFixer    fixer;
    /**
     * Set once a charset comes from documentCharset or a META tag; later META charset directives
     * are then ignored, so only the first one can restart the parse.
     */
    private boolean         encodingChanged             = false;
    /**
     * Cached content-length page info used in progress events, or "-1" when the pilot has none;
     * looked up only on the first progress call.
     */
    private String          totalLengthString;
    /**
     * True when the text written so far ends in collapsed whitespace, so appendDefaultText doesn't
     * emit a second space across chunk or tag boundaries.
     */
    private boolean         spaceAdded                  = false;
    /**
     * isPre and isTextArea pick which append routine textCharacters uses; the JustStarted flags
     * allow only the very first character after the start tag to be dropped as a newline.
     */
    private boolean         isPre                       = false;
    private boolean         preJustStarted              = false;
    private boolean         isTextArea                  = false;
    private boolean         textAreaJustStarted         = false;
    /**
     * Bodies of the open XML and SCRIPT elements as captured by addTextNode, consumed and cleared
     * in endElement; scriptLanguage is chosen at the SCRIPT start tag and used when the code is
     * evaluated.
     */
    private String          xmlBody, scriptBody, scriptLanguage;


    // Temporary arrays
    private int[]           attrIds                     = new int[50];
    /**
     * Parallel arrays for the tag being read: elementAttribute fills names and values,
     * startElement fills attrIds and hands all three to setAttributes. Names and values double
     * when full; attrIds only catches up inside startElement.
     */
    private String[]        attrNames                   = new String[50];
    private String[]        attrValues                  = new String[50];
    
    /**
     * Count of attributes gathered since the last startElement; every path out of startElement
     * resets it to 0 so attributes don't leak into the next tag.
     */
    private int             numAttrs;
    /**
     * Set by elementAttribute when an attribute might declare or use a namespace, so startElement
     * only scans for xmlns attributes when needed.
     */
    private boolean         isXmlnsPending              = false;
    /**
     * Prefix bindings from xmlns:p attributes, newest on top; getNamespaceFromPrefix searches from
     * the top so an inner binding shadows an outer one with the same prefix.
     */
    private Stack           prefixDefs                  = new Stack();
                            // Stacks of NSEntry as they come into namespace scope
    private Stack           nsDefs                      = new Stack();
    /**
     * Namespace id for unprefixed tags and attributes: the top of nsDefs, or the document's
     * default when nsDefs is empty, as recomputed by closeNamespaces.
     */
    private int             defaultNamespace;
    /**
     * The latest FORM element whose end tag hasn't come yet; while set, further FORM start tags
     * are dropped and TEXTAREA and some other elements are registered with it.
     */
    private DFormElement    curHackForm;
    /**
     * Flat list of triples (handler target, event name, script code) added by
     * checkScriptEventHandler; endDocument walks it in steps of 3.
     */
    private Vector          eventScripts                = new Vector();
                                    // Scripts that should be run on events
    private String          xsltSheet;
    /**
     * Number of open non-empty tags with id 45 whose name doesn't start with 'e'; raised in
     * startElement, lowered in checkClosing, and any nonzero value makes shouldIgnoreScripts true.
     */
    private int             iframeNesting;

    /**
     * When true, shouldIgnoreScripts always answers true, so no script is stored or run.
     */
    boolean noJS = false;
    /**
     * Lexer line number at the SCRIPT start tag, passed to doScriptEval as the starting line of
     * inline code.
     */
    private int cdataStartLine;
    /**
     * Keeps the title event to at most one per startDocument.
     */
    private boolean titleEventFired;

    /**
     * A namespace binding on one of the two stacks; node stays null from the push in startElement
     * until the element carrying the declaration exists, and closeNamespaces pops the entry when
     * that node closes. prefix is null for default-namespace entries.
     */
    static class NSEntry {
        DNode   node;
        int     nsId;
        String  prefix;

        NSEntry( DNode node, int nsId, String prefix ) {
            super();

            this.node   = node;
            this.nsId   = nsId;
            this.prefix = prefix;
        }
    }

    public DOMBuilder( DDocument doc, ThePilot pilot) {
        this(doc, doc, pilot);
    }

    /**
     * pilot may be null, as for the XSLT sheet builder in endDocument; stop requests, events and
     * script evaluation are then skipped.
     */
    public DOMBuilder( DDocument doc, DNode startNode, ThePilot pilot ) {
        super();
        this.doc        = doc;
        this.startNode  = startNode;
        this.pilot      = pilot;
    }

    public boolean isStopRequested() {
        // With no pilot to ask, parsing is never stopped.
        if( pilot == null ) { return false; }
        return pilot.isStopRequested();
    }
    
    public void progress( int numRead, ProgressDetail pd ) {
        // Only whole-document builds report progress; a fragment parsed under another start node
        // stays silent.
        if( startNode != doc ) { return; } // otherwise don't fire events
        if( pilot == null ) { return; }
        URL url = pilot.getBaseLocation();
        if( url == null ) { return; }

        if( totalLengthString == null ) {
            totalLengthString = pilot.getPageInfo( "content-length" );
            if( totalLengthString == null ) {
                totalLengthString = "-1";
            }
        }
        // The value is "file numRead total", for example "/a.html 4096 -1" when getPageInfo has no
        // content-length.
        pilot.firePropertyChange( "contentLoadingProgress", pd,
                url.getFile() + " " + numRead + " " + totalLengthString );
    } //progress()

    /**
     *  Should be used as reset.
     */
    public void startDocument() {
        // A new fixer per run, since endDocument drops it to null; applyEncodingChange also calls
        // this to restart after a charset switch.
        fixer           = new HtmlDOMFixer( doc );
        numAttrs        = 0;
        titleEventFired = false;
        curNode         = startNode;
        // closeNamespaces falls back to this document default once nsDefs is empty.
        defaultNamespace= doc.defaultNamespace;
    } //startDocument()

    public void endDocument() {
        // Flush buffered text so the last run of characters becomes a node.
        if( textBufferPos > 0 ) { addTextNode(); }
        
        curNode         = null;
        curHackForm     = null;
        // Must run while the fixer still exists; it is nulled right after, so startDocument has to
        // be called before this builder parses again.
        fixer.moveIsIndexElements();
        fixer           = null;
        prefixDefs.removeAllElements();
        nsDefs.removeAllElements();
        // Each deferred handler takes three entries; "document" and "window" targets go on the
        // body, others are found by id, and a target that isn't found is skipped. The event name
        // becomes an attribute id in namespace 3.
        for( int i = 0; i < eventScripts.size(); i+= 3 ) {
            String handlerTarget = (String) eventScripts.elementAt(i);
            String eventName = (String) eventScripts.elementAt(i+1);
            String action = (String) eventScripts.elementAt(i+2);
            DNode elem = null;
            if( handlerTarget.equals( "document" ) || handlerTarget.equals( "window" ) ) {
                elem = doc.getDBody();
            } else {
                elem = doc.getElementById( handlerTarget );
            }
            if( elem != null ) {
                elem.setDAttr( DDocument.names.getAttrId( 3, eventName ), action, false );
            }
        } // for each
        eventScripts.removeAllElements();

        if( pilot != null ) {
            pilot.moveToBodyTmpBodyEventHandlers();
        }

        TransformerFactory tf = DOM.getTransformerFactory();
        if( xsltSheet != null && tf != null ) {
            DElement srcDocElement = null;
            // Kept so the catch block can restore the default namespace together with the root if
            // the transform fails.
            int savedNamespace = doc.defaultNamespace;
            try {
                // The sheet is parsed by a second DOMBuilder with no pilot into its own document,
                // so that parse fires no events and evaluates no scripts.
                URL url = doc.resolveURL( xsltSheet );
                InputStreamReader reader = new InputStreamReader( url.openStream() );
                DDocument xslt = DOM.getInstance().createDDocument(false);
                DOMBuilder builder = new DOMBuilder( xslt, null );
                Lex2 lex = new Lex2( builder );
                lex.setReader(reader);
                try {
                    lex.parse();
                } finally {
                    reader.close();
                }
                Transformer transformer = tf.createTransformer();
                // The parsed root is moved into a fragment, leaving doc empty for the transformer
                // to write its result into, with the default namespace switched to 3 for that
                // output.
                srcDocElement = doc.getDocumentElement();
                doc.removeChild( srcDocElement );
                DNode srcDoc = doc.createDocumentFragment();
                srcDoc.appendChild( srcDocElement );
                doc.defaultNamespace = 3;
                transformer.transform( srcDoc, xslt, doc );
                if( doc == null || doc.pilot == null ) { return; }
                doc.pilot.refresh();
            } catch( Exception e ) {
                if( Debug.ex ) {
                    Debug.ex( e );
                }
                // A failed transform leaves the document as it was parsed.
                if( srcDocElement != null && doc.getDocumentElement() == null ) {
                    doc.defaultNamespace = savedNamespace;
                    doc.appendChild( srcDocElement );
                }
            }
        } // if xslt
    } //endDocument()

    public void documentCharset( String charset ) {
        // Marks the encoding as settled so META charset directives later in the page can't restart
        // the parse.
        doc.setDefaultCharset( charset );
        encodingChanged = true;
    } //documentCharset()

    public void cdataBody( char[] cbuf, int off, int len ) {
        // CDATA is kept verbatim, with no newline or whitespace rewriting.
        appendChars( cbuf, off, len );
    } //cdataBody()

    public void textCharacters( char[] cbuf, int off, int len ) {
        // Each routine only writes into textBuffer; no node is made until addTextNode runs.
        if( isPre ) { appendPreText( cbuf, off, len );  }
        else if( isTextArea ) { appendTextAreaText( cbuf, off, len ); } 
        else { appendDefaultText( cbuf, off, len ); }
    } // textCharacters()
    
    public void startElement( Lex2 lex, char[] nameCbuf, int nameOff, int nameLen,
            int prefixLen, boolean emptyTag )
    {
        // Pending text is flushed first so it lands before the new element in the tree.
        if( textBufferPos > 0 ) { addTextNode(); }


        // Names beginning with '!' are dropped, and with them any attributes gathered for them.
        if( nameCbuf[ nameOff ] == '!' ) {
            // No need to record comments in source
            numAttrs = 0;
            return;
        }

        // Only the xml-stylesheet processing instruction is acted on; its href, type and media
        // pseudo-attributes are matched case-sensitively, nothing is linked without href, and the
        // document is the sheet's owner.
        if( nameCbuf[ nameOff ] == '?' ) {
            // Should be: "?xml-stylesheet"
            if( new String( nameCbuf, nameOff + 1, nameLen - 1 ).equalsIgnoreCase(
                    "xml-stylesheet" ) )
            {
                String href = null;
                String type = null;
                String media = null;
                for( int i = 0; i < numAttrs; i++ ) {
                    if( attrNames[i].equals("href") ) {
                        href = attrValues[i];
                    } else if( attrNames[i].equals("type") ) {
                        type = attrValues[i];
                    } else if( attrNames[i].equals("media") ) {
                        media = attrValues[i];
                    }
                } // for each attribute
                if( href != null ) {
                    linkStyleSheet( lex, href, type, media, null, doc );
                }
            } // if this is a stylesheet instruction
            numAttrs = 0;
            return;
        }

        // xmlns declarations on this tag are pushed with no owner; the owner is set once the
        // element exists below. A default declaration switches defaultNamespace at once so this
        // tag's own name resolves in it, and namespace URIs unknown to Names (nsId < 0) are
        // ignored.
        if( isXmlnsPending ) {
            for( int i = 0; i < numAttrs; i++ ) {
                String attrName = attrNames[i];
                if( !attrName.startsWith("xmlns") ) { continue; }
                int colonPos = attrName.indexOf(':');
                if( colonPos < 0 ) {
                    int nsId = DDocument.names.getNamespace( attrValues[i] );
                    if( nsId < 0 ) { continue; }
                    defaultNamespace = nsId;
                    NSEntry nse = new NSEntry( null, nsId, null );
                    nsDefs.push( nse );
                } else {
                    int nsId = DDocument.names.getNamespace( attrValues[i] );
                    if( nsId < 0 ) { continue; }
                    NSEntry nse = new NSEntry( null, nsId, attrName.substring( colonPos + 1 ) );
                    prefixDefs.push( nse );
                } // with colon
            } // for each attribute
        } // if xmlns possibly there

        // Work out the tag's namespace and ID
        int nsId = defaultNamespace;
        // prefixLen counts the colon: "svg:rect" gives prefixLen 4, prefix "svg" and a local name
        // starting at nameOff + 4. A prefix with no binding drops the whole tag.
        if( prefixLen > 0 ) {
            String prefix = new String( nameCbuf, nameOff, prefixLen - 1 );
            nsId = getNamespaceFromPrefix( prefix );
            if( nsId < 0 ) {
                // For now, skip mystery namespaces
                isXmlnsPending = false;
                numAttrs = 0;
                return;
            }
        }

        // A name of 8 or more characters that starts with "item" and has 't' or 'b' at index 5 is
        // upper-cased in place in nameCbuf itself, and is then looked up in the namespace Names
        // registers under the fixed string given here.
        if( nameLen >= 8 ) {
            if( nameCbuf[nameOff] == 'i' && nameCbuf[nameOff+1]=='t' &&
                nameCbuf[nameOff + 2] == 'e' && nameCbuf[nameOff + 3] == 'm' )
            {
                if( nameCbuf[ nameOff + 5 ] == 't' || nameCbuf[ nameOff + 5 ] == 'b' ) {
                    String str = new String( nameCbuf, nameOff, nameLen );
                    str = str.toUpperCase();
                    str.getChars( 0, nameLen, nameCbuf, nameOff );
                    nsId = DDocument.names.getNamespace( "a_b_c_d" );
                }
            }
        }
        // Tag ids are looked up by local name only, after the prefix.
        int tagId = DDocument.names.getTagId( nsId, nameCbuf, nameOff + prefixLen,
                nameLen - prefixLen );
        if( tagId < 0 ) {
            // Do nothing for now if it's some mystery tag.
            isXmlnsPending = false;
            numAttrs = 0;
            return;
        }
        if( tagId == 14 ) {
            // A start tag with id 14 counts as whitespace already emitted, so text right after it
            // gets no leading space.
            spaceAdded = true;
        }
        
        if( tagId == 32 && curHackForm != null ) {
            // A nested form is dropped while a hack form is open
            isXmlnsPending = false;
            numAttrs = 0;
            return;
        }

        DElement newNode = doc.createElement( tagId );
        if( prefixLen > 0 ) {
            // qname keeps the prefixed name exactly as written.
            newNode.qname = new String( nameCbuf, nameOff, nameLen );
        }
        // Now make attribute list
        if( numAttrs > attrIds.length ) {
            attrIds = new int[ attrNames.length ];
        }
        if( isXmlnsPending ) {
            isXmlnsPending = false;
            // Bind unset namespaces to the newly created node.
            for( int i = nsDefs.size() - 1; i >= 0; i-- ) {
                NSEntry nse = (NSEntry) nsDefs.elementAt(i);
                if( nse.node != null ) { break; }
                nse.node = newNode;
            } // for each nsDef in reverse order
            for( int i = prefixDefs.size() - 1; i >= 0; i-- ) {
                NSEntry nse = (NSEntry) prefixDefs.elementAt(i);
                if( nse.node != null ) { break; }
                nse.node = newNode;
            }        
    
            // Attributes with a colon get their prefix resolved against
            // what's currently in the namespace stack.
            int arrIdx = 0;
            Names names = DDocument.names;
            // Unprefixed attributes use the element's namespace; prefixed ones use the prefix's
            // binding, or 0 when it is unbound. In both cases the full name as written, prefix
            // included, is passed to getAttrId.
            for( int i = 0; i < numAttrs; i++ ) {
                String attrName = attrNames[i];
                int colonPos = attrName.indexOf(':');
                if( colonPos < 0 ) {
                    attrIds[arrIdx] = names.getAttrId( nsId, attrName );
                } else {
                    int attrNsId = 0; // unknown prefix falls back to namespace 0
                    String prefix = attrName.substring( 0, colonPos );
                    int prefixNs = getNamespaceFromPrefix( prefix );
                    if( prefixNs >= 0 ) { attrNsId = prefixNs; }
                    attrIds[arrIdx] = names.getAttrId( attrNsId, attrName );
                } // attribute name has colon in it
                if( arrIdx != i ) {
                    attrValues[arrIdx] = attrValues[i];
                } // going to have just one array index
                arrIdx++;
            } // for each attribute
            numAttrs = arrIdx;
        } else {
            // No pending XMLNS attrs, easy as possible
            Names names = DDocument.names;
            for( int i = 0; i < numAttrs; i++ ) {
                attrIds[i] = names.getAttrId( nsId, attrNames[i] );
            }
        }
        newNode.setAttributes( attrIds, attrValues, numAttrs );

        numAttrs = 0;


        // Now add the new element
        curNode = fixer.addChildNode( curNode, newNode );

        // A self-closed tag is closed right away when the current node has its tag id.
        if( emptyTag && curNode != null && curNode.getNameId() == tagId )
        { curNode = curNode.getParentDNode(); }

        // When newNode isn't left open, the declarations bound to it leave scope now instead of at
        // an end tag.
        if( curNode != newNode ) { closeNamespaces( newNode, curNode ); }

        // last thing, do some tag-specific stuff
        switch( tagId ) {
            case 8: // BASE
                String baseHref = newNode.getAttribute( 46 );
                String baseTarget = newNode.getAttribute( 108 );
                if( baseHref != null ) {
                    // href is resolved against the current base before replacing it, so later
                    // relative URLs use the new base.
                    doc.setBaseURL(  doc.resolveURL( baseHref ) );
                }
                if( baseTarget != null ) {
                    doc.setBaseTarget( baseTarget );
                }
            break;
            case 13: // BODY
                doc.validateBodyAttrs();
                break;
            case 15:
            case 47:
            case 71:
                // Like TEXTAREA below, these ids join an open hack form, and if that form isn't in
                // the tree yet it is inserted just before the element.
                if( curHackForm != null ) {
                    curHackForm.addHackElement( newNode );
                    if( curHackForm.getParentNode() == null && newNode.getParentNode() != null )
                    {
                        newNode.getParentNode().insertBefore( curHackForm, newNode );
                    }
                }
                break;
            case 94: // XML
                // A self-closed XML tag can only load an external source; otherwise the lexer is
                // switched to embedded XML mode and addTextNode saves the body for endElement.
                if( emptyTag ) {
                    loadIfGivenExternalXML( (DXmlElement) newNode );
                } else {
                    lex.reqEmbeddedXml();
                }
                break;
            case 32: // FORM
                // Note sometimes we intentionally don't get built if there is already
                // a hack form that the current form would be dumped into
                curHackForm = ( DFormElement ) newNode;
                break;
            case 82: // TEXTAREA
                isTextArea = true;
                textAreaJustStarted = true;
                if( curHackForm != null ) {
                    curHackForm.addHackElement( newNode );
                    if( curHackForm.getParentNode() == null && newNode.getParentNode() != null )
                    {
                        newNode.getParentNode().insertBefore( curHackForm, newNode );
                    }
                }
                break;
            case 45: // IFRAME
                char ch0 = nameCbuf[ nameOff ];
                // Names under this id that start with 'e' or 'E' are closed at once and not
                // counted; of the rest, only non-empty ones raise iframeNesting, which
                // checkClosing lowers again.
                if( ch0 == 'E' || ch0 == 'e' ) {
                    // Names starting with 'e' under this id never stay open
                    if( curNode == newNode ) {
                        curNode = newNode.getParentDNode();
                    }
                    break;
                }
                if( !emptyTag ) {
                    iframeNesting++;
                }
                break;
            case 34: // FRAMESET
                doc.isFrameset = true;
                break;
            case 46:
                // A start tag with id 46 clears spaceAdded, so following whitespace can again
                // produce a space.
                spaceAdded = false;
                break;
            case 66: // PRE
                isPre = true;
                preJustStarted = true;
                break;
            case 70: // SCRIPT
                if( !shouldIgnoreScripts() ) {
                    // The language defaults to "ECMAScript" when the attribute is missing, empty
                    // or one of the two literal values below; whether it is VBScript is passed to
                    // fixer.setAllowNoScript.
                    scriptLanguage = newNode.getAttribute( 54 );
                    boolean isVB = false;
                    if( scriptLanguage == null || scriptLanguage.length() == 0 ||
                            scriptLanguage.equals( "language" ) ||
                            scriptLanguage.equals( "liveScript" ) )
                    {
                        scriptLanguage = "ECMAScript";
                    } else if( scriptLanguage.equalsIgnoreCase( "vbscript" ) ) { isVB = true; }
                    fixer.setAllowNoScript( isVB );
                    // A self-closed SCRIPT gets no end tag, so its source is loaded here.
                    if( emptyTag ) {
                        loadIfGivenExternalScript( newNode );
                    }
                }
                // The start line and CDATA mode are set even when scripts are ignored, so the
                // lexer still reads the body as script text.
                if( !emptyTag ) {
                    cdataStartLine = lex.lineNumber;
                    lex.reqScriptCdata();
                }
           break;
           case 57: // META
                // Read and apply any meta directions to the browser
                String charset = newNode.getAttribute( "charset" );
                // A charset attribute is tried before http-equiv, and only the first directive in
                // the document is applied. If the lexer accepts the switch, the document has been
                // cleared and restarted, so the method returns without touching the discarded
                // node.
                if( charset != null ) {
                    if( !encodingChanged ) {
                        encodingChanged = true;
                        if( applyEncodingChange( charset, lex ) ) { return; }
                    }
                }
                String httpEquiv = newNode.getAttribute( 49 );
                String content = newNode.getAttribute( 31 );
                if( httpEquiv == null || content == null ) { break; }
                if( httpEquiv.equalsIgnoreCase( "content-type" ) ) {
                    // Example: content "text/html; charset=UTF-8" finds "charset" at 11 and '=' at
                    // 18, giving "UTF-8". encodingChanged is set before the '=' check, so a
                    // directive without '=' still blocks later ones.
                    String lc = content.toLowerCase();
                    int pos = lc.indexOf( "charset" );
                    if( pos <= 0 ) { break; }
                    if( encodingChanged ) { break; }
                    encodingChanged = true;
                    pos = content.indexOf( '=' , pos );
                    if( pos <= 0 ) { break; }
                    charset = content.substring( pos + 1 );
                    charset = charset.trim();
                    if( applyEncodingChange( charset, lex ) ) { return; }
                } // if legit content type directive
                else if( httpEquiv.equalsIgnoreCase( "set-cookie" ) ) {
                    doc.setCookie( content );
                } // if cookie define
            break;
            case 76: // STYLE
                lex.reqCdata();
            break;
            case 54: // LINK
                String rel = newNode.getAttribute( 90 );
                String href = newNode.getAttribute( 46 );
                String type = newNode.getAttribute( 111 );
                // Only a rel equal to "stylesheet", ignoring case, links a sheet; attribute ids 60
                // and 110 are passed in as media and title.
                if( rel == null || href == null ) { break; }
                if( rel.equalsIgnoreCase( "stylesheet" ) ) {
                    linkStyleSheet( lex, href, type,
                        newNode.getAttribute( 60 ),
                        newNode.getAttribute( 110 ),
                        newNode );
                } // if stylesheet link
            break;
        } // switch
    } // startElement()

    private boolean applyEncodingChange( String charset, Lex2 lex ) {
        // Returns true only when the lexer accepted the new charset; the partly built document is
        // then cleared and startDocument resets the builder for the re-read.
        if( lex.applyEncodingChange( charset ) ) {
            doc.clear();
            doc.setUnresolvedCharset( charset );
            doc.setDefaultCharset( charset );
            startDocument();
            return true;
        }
        return false;
    } //applyEncodingChange()

    public void elementAttribute( char[] cbuf, int nameOff, int nameLen, int prefixLen,
            int valOff, int valLen )
    {
        // A prefixed name, or a name longer than 3 characters that starts with "xml" such as
        // "xmlns", flags namespace work for the next startElement.
        if( prefixLen > 0 ) { isXmlnsPending = true; }
        else if( nameLen > 3 && cbuf[nameOff] == 'x' &&
                cbuf[nameOff + 1] == 'm' && cbuf[nameOff + 2] == 'l' )
        {
            isXmlnsPending = true;
        }
        String attrName = new String( cbuf, nameOff, nameLen );
        String attrValue = new String( cbuf, valOff, valLen );
        // Name and value at the same offset mean the lexer gave the attribute no separate value;
        // such a bare "value" attribute is dropped, and other bare attributes are kept.
        if( nameOff == valOff && attrName.equalsIgnoreCase( "value" ) ) {
            // Value attribute equated to itself, skip it
            return;
        }

        // Example: the 51st attribute finds all 50 slots full, and both arrays become 100 long.
        if( numAttrs == attrNames.length ) {
            int oldLen = attrNames.length;
            String[] tmpArray = new String[ oldLen * 2];
            System.arraycopy( attrNames, 0, tmpArray, 0, oldLen );
            attrNames = tmpArray;
            tmpArray = new String[ oldLen * 2];
            System.arraycopy( attrValues, 0, tmpArray, 0, oldLen );
            attrValues = tmpArray;
        }
        attrNames[ numAttrs ] = attrName;
        attrValues[ numAttrs ] = attrValue;
        numAttrs++;
    } // elementAttribute()

    public void endElement( Lex2 lex, char[] nameCbuf, int nameOff, int nameLen, int prefixLen )
    {
        // Pending text is flushed so it ends up inside the element being closed.
        if( textBufferPos > 0 ) { addTextNode(); }
        // Work out the tag's namespace and ID
        int nsId = defaultNamespace;
        // Resolved as in startElement; an unbound prefix makes the end tag a no-op.
        if( prefixLen > 0 ) {
            String prefix = new String( nameCbuf, nameOff, prefixLen - 1 );
            nsId = getNamespaceFromPrefix( prefix );
            if( nsId < 0 ) {
                // For now, skip mystery namespaces
                return;
            }
        }
        int tagId = DDocument.names.getTagId( nsId, nameCbuf, nameOff + prefixLen,
                nameLen - prefixLen );
        // A TITLE end tag is swallowed once while the fixer has a parentOfIllegalTitleNode, which
        // is then cleared; this runs before the unknown-tag check.
        if( tagId == 86 && fixer.parentOfIllegalTitleNode != null ) {
                fixer.parentOfIllegalTitleNode = null;
                return;
        }
        if( tagId < 0 ) {
            // Do nothing for now if it's some mystery tag.
            return;
        }
        String scriptBuf = null;
        DElement script = null;

        switch( tagId ) {
            case 43: // HTML
                // End tags with id 43 are ignored when the document's default namespace is 3, so
                // the root stays open.
                if( doc.defaultNamespace == 3 ) {
                    // If we're real xhtml, ignore any endHtml
                    return;
                }
                break;
            case 45: // IFRAME
                DElement elem = (DElement) curNode;
            break;
            case 32: // FORM
                curHackForm = null;
            break;
            case 5: // APPLET
                if( curNode == null ) { break; }
                // An applet is marked loaded when its end tag arrives while it is the current
                // node, and doc.mutation is bumped.
                if( curNode instanceof DAppletElement ) {
                    ((DAppletElement) curNode).setLoaded();
                    doc.mutation++;
                }
            break;
            case 66: // PRE
                isPre = false;
                break;
            case 82: // TEXTAREA
                isTextArea = false;
                break;
            case 79:
                // For id 79 a pending hack table is closed, and the fixer returns the new current
                // node.
                if( fixer.hasHackTable() ) {
                    curNode = fixer.closeHackTable( false );
                } // if really a bogus table
            break;
            case 81:
                // For id 81 the fixer's last break node is closed; if a hack table is open and the
                // current node isn't itself id 81, closing the hack table replaces the normal
                // closing and the method returns.
                fixer.closeLastBreakNode();
                if( fixer.hasHackTable() && curNode.getNameId() != 81 ) {
                    curNode = fixer.closeHackTable( true );
                    return;
                }
                break;
            case 86: // TITLE
                // The title is sent at the first TITLE end tag of each parse, using
                // doc.getTitle().
                if( pilot != null && !titleEventFired ) {
                    pilot.firePropertyChange( "title", null, doc.getTitle() );
                    titleEventFired = true;
                }
                break;
            case 70: // SCRIPT
                // The script is captured only when it is still the current node; scriptBody is
                // cleared either way so it can't reach a later script.
                if( !shouldIgnoreScripts() && curNode != null && curNode.tagId == 70 ) {
                    script = (DElement) curNode;
                    scriptBuf = scriptBody;
                }
                scriptBody = null;
                break;
            case 94: // XML
                // An external source is tried first; only when neither attribute id 102 nor 90 is
                // present is the saved body parsed as a sub-document.
                if( curNode != null && curNode.tagId == 94 ) {
                    DXmlElement externElem = (DXmlElement) curNode;
                    boolean success = loadIfGivenExternalXML( externElem );
                    if( !success && xmlBody != null ) {
                        DOM dom = DOM.getInstance();
                        DDocument subDoc = dom.parseEmbeddedDocumentFromString( xmlBody );
                        if( subDoc != null ) {
                            externElem.setGeneratedDocument( subDoc );
                        }
                    }
                }
                xmlBody = null;
                break;
        } // switch to deal with this endElement event

        // The first pass passes over synthetic elements the fixer inserted; only if no real
        // element matches does a second pass consider synthetic ones.
        DNode closed = checkClosing( true, tagId );
        if( closed == null ) {
            checkClosing( false, tagId );
        }
        // Scripts run after the element is closed, so curNode is already its parent. An external
        // source replaces the inline body; inline code loses a trailing "-->" and, unless it is an
        // event handler, is evaluated with the base URL and the saved start line.
        if( script != null ) {
            if( pilot == null ) { return; }
            // Load script contents (run the code)
            boolean externalScriptLoaded = loadIfGivenExternalScript( script );
            if( !externalScriptLoaded && scriptBuf != null ) {
                scriptBuf = cleanupScript( scriptBuf );
                if( !checkScriptEventHandler( script, scriptBuf ) ) {
                    URL docurl = doc.getBaseURL();
                    String src = (docurl == null )? "" : docurl.toString();
                    pilot.doScriptEval( scriptLanguage, scriptBuf, src, cdataStartLine );
                } // if execute script and exec inline as oppposed to filed script
            } // if should run script
        } // if had script tag that shouldn't be ignored
    } //endElement()

    /**
     * Returns true whenever attribute id 102, or failing that 90, is present, even if the URL
     * doesn't resolve or reading fails, so the caller won't fall back to the inline body. A parsed
     * sub-document is attached to the element.
     */
    private boolean loadIfGivenExternalXML( DXmlElement externElem ) {
        String externHref = externElem.getAttribute( 102 );
        if( externHref == null ) {
            externHref = externElem.getAttribute( 90 );
        }
        if( externHref != null ) {
            URL url = doc.resolveURL( externHref );
            if( url == null ) { return true; }
            DDocument subDoc = null;
            try {
                Reader reader = CharIO.createURLReader( url );
                try {
                    subDoc = DOM.getInstance().parseEmbeddedDocumentFromReader( reader );
                } finally { reader.close(); }
            } catch( IOException e ) {
                if( Debug.ex ) { Debug.ex( e ); }
            }
            if( subDoc != null ) {
                externElem.setGeneratedDocument( subDoc );
            }
            return true;
        }
        return false;
    } //loadIfGivenExternalXML()

    private boolean loadIfGivenExternalScript( DElement script ) {
        String externHref = script.getAttribute( 102 );
        if( externHref != null ) {
            URL url = doc.resolveURL( externHref );
            String fileScriptContents = null;
            if( url != null ) {
                fileScriptContents = loadDataOrNull( url );
            }
            if( fileScriptContents != null && pilot != null &&
                    !checkScriptEventHandler( script, fileScriptContents ) )
            {
                pilot.doScriptEval( scriptLanguage, fileScriptContents,
                        url.toString(), 0 );
            } // if execute script
            return true;
        } // if this a script that should come from a file
        return false;
    } //loadIfGivenExternalScript()

    /**
     * Example: "  f();\n-->\n" trims to "f();\n-->" and returns "f();\n"; when there is no
     * trailing "-->", the untrimmed text is returned.
     */
    private String cleanupScript( String scriptBuf ) {
        // Strip a trailing HTML comment close
        String scriptTest = scriptBuf.trim();
        if( scriptTest.endsWith( "-->" ) ) {
            scriptBuf = scriptTest.substring( 0, scriptTest.length() - 3 );
        }
        return scriptBuf;
    } //cleanupScript()

    /**
     * A script carrying both attribute ids 120 and 41 is a handler: its code is queued in
     * eventScripts for endDocument, and true tells the caller not to evaluate it now.
     */
    private boolean checkScriptEventHandler( DElement script, String scriptCode ) {
        String eventName = script.getAttribute( 120 );
        String handlerName = script.getAttribute( 41 );
        if( handlerName != null && eventName != null ) {
            eventScripts.addElement( handlerName );
            eventScripts.addElement( eventName );
            eventScripts.addElement( scriptCode );
            return true;
        }
        return false;
    } //checkScriptEventHandler()

    /**
     *  Closes the innermost open element matching the given tag id, unless
     *  an element in between can't be closed by it.
     *
     *  @param skipSynthetic If true, synthetic elements are passed over.
     *  @return the closed element, or null if nothing could be closed.
     */
    DNode checkClosing( boolean skipSynthetic, int tagId ) {
        DNode lastTarget;
        for( DNode node = curNode; node != null;
               node = node.getParentDNode() )
        {
            // Text and other non-element nodes on the path are passed over.
            if( !(node instanceof  DElement ) ) { continue; }
            DElement elem = ( DElement ) node;
            if( skipSynthetic ) {
                if( elem.getSynthetic() ) { continue; }
            }
            // An element matches by its own tag id or by any id the fixer treats as a synonym.
            if( elem.tagId == tagId || fixer.tagsAreSynonymous( elem, tagId ) )
            {
                // Yes, tag maps to this element, pop us up to be inside the parent
                lastTarget = curNode;
                curNode = elem.getParentDNode();
                // Namespaces are closed from the old current node up to the new one, so bindings
                // on every element popped past are dropped as well.
                closeNamespaces( lastTarget, curNode );
                if( tagId == 45 && iframeNesting != 0 ) {
                    iframeNesting--;
                }
                return node;
            } // if foundElem to shift inside

            // An element that this end tag may not close past ends the search and leaves the tree
            // unchanged.
            if( !fixer.canCloseNodeWith( elem, tagId ) ) {
                return null;
            }
        } // for each node
        return null;
    } //checkClosing()

    String removeBufferedChars() {
        // Hands out the buffered text and empties the buffer without creating a node.
        String tmp = new String( textBuffer, 0, textBufferPos );
        textBufferPos = 0;
        return tmp;
    } //removeBufferedChars()


    private final void addTextNode() {
        // Put the new text node into the hierarchy
        DTextNode textNode;
        // Whitespace is marked as preserved inside PRE and TEXTAREA.
        textNode = doc.createDTextNode( textBuffer, 0, textBufferPos,
                isPre || isTextArea );
        curNode = fixer.addChildNode( curNode, textNode );
        if( isTextArea && curNode instanceof DTextAreaElement ) {
                // Make sure textarea is so cached by side-effect
                ((DTextAreaElement) curNode).getValue();
        }

        // The buffer is reset before the style and script checks, which use the node's own text.
        textBufferPos = 0;

        // Also check if text node was the body of a script elem,
        // if so, then save its contents
        if( (!(curNode instanceof DElement)) ) { return; }
        DElement elem = (DElement) curNode;
        if( elem.tagId == 76 ) {
            // Instantiate the style sheet
            try {
                DStyleSheet sheet = DOM.getInstance().createDStyleSheet(
                        doc.defaultNamespace, elem,
                        null, null );
                CSSBuilder builder = new CSSBuilder( DDocument.names );
                Reader reader = new CharArrayReader( textNode.text );
                builder.build( sheet, reader, doc.resolveURL("") );
                doc.addStyleSheet( sheet );
                return;
            } catch( Exception e ) { return; }
        }
        if( elem.tagId == 70 ) {
            if( shouldIgnoreScripts() ) {
                return;
            } else { scriptBody = textNode.getNodeValue(); }
        } // if scripting element
        else if( elem.tagId == 94 ) {
            xmlBody = textNode.getNodeValue();
        } // if should emulate XML tag
    } //addTextNode()

    private char[] textBuffer = new char[ 2048 ];
    private int textBufferPos;

    /**
     *  Makes sure the supplied number of characters  is available in the buffer,
     *  expanding it appropriately.
     */
    private void ensureTextBufferAppend( int numChars ) {
        // Grows to double the size, or to exactly what is needed if that is larger: with 2048
        // slots and 2000 used, adding 100 gives 4096 and adding 5000 gives 7000. Only the used
        // part is copied.
        int totalLen = textBufferPos + numChars;
        int origLength = textBuffer.length;
        if( totalLen > origLength ) {
            int newLen = origLength * 2;
            if( totalLen > newLen ) { newLen = totalLen; }
            char[] tmpArray = new char[ newLen ];
            if( textBufferPos != 0 ) {
                System.arraycopy( textBuffer, 0, tmpArray, 0, textBufferPos );
            }
            textBuffer = tmpArray;
        } // if buffer is now too small to append those chars
    } //ensureTextBufferAppend()

    private void appendChars( char[] cbuf, int off, int len ) {
        ensureTextBufferAppend( len );
        System.arraycopy( cbuf, off, textBuffer, textBufferPos, len );
        textBufferPos += len;
    } //appendChars()

    /**
     *  Add the text but modify it s.t. it honors newlines it finds
     */
    private void appendPreText( char[] cbuf, int off, int len )
    {
        // Reserving len is enough because the loop never writes more characters than it reads.
        ensureTextBufferAppend( len );

        char c;
        int destPos = textBufferPos;
        for( int srcPos = off; srcPos < off + len; srcPos++ )
        {
            c = cbuf[ srcPos ];
            // A CR LF or LF CR pair becomes one newline, a lone CR or form feed becomes a newline,
            // and a tab becomes a space.
            if( c == 12 ) { c = '\n'; } // form feed
            else if( c == '\n' ) {
                // skip a following '\r'
                if( srcPos < off + len - 1 && cbuf[ srcPos + 1] == '\r' ) { srcPos++; }
            }
            else if( c == '\r' ) {
                // skip a following '\n'
                if( srcPos < off + len - 1 && cbuf[ srcPos + 1] == '\n' ) { srcPos++; }
                c = '\n';
            } // else if dos or pc-newline char
            else if( c == '\t' ) { c = ' '; }

            // Only the very first character after the PRE start may be dropped: "\r\nabc" right
            // after the tag becomes "abc". preJustStarted is cleared after any character, dropped
            // or not.
            if( preJustStarted && destPos == textBufferPos && c == '\n' ) {
                // new pre text starts with newline
                // ignore it because first newline is nonsense
            } else {
                textBuffer[ destPos++ ] = c; // copy char over to result
            }
            preJustStarted  = false;
        } // for each char in the value buffer

        textBufferPos = destPos;
    } //appendPreText()

    /**
     *  Add the text but modify it s.t. it honors newlines it finds
     */
    private void appendTextAreaText( char[] cbuf, int off, int len )
    {
        // Same rewriting as appendPreText, with the dropped first newline tied to the TEXTAREA
        // start instead.
        ensureTextBufferAppend( len );

        char c;
        int destPos = textBufferPos;
        for( int srcPos = off; srcPos < off + len; srcPos++ )
        {
            c = cbuf[ srcPos ];
            if( c == 12 ) { c = '\n'; } // form feed
            else if( c == '\n' ) {
                // skip a following '\r'
                if( srcPos < off + len - 1 && cbuf[ srcPos + 1] == '\r' ) { srcPos++; }
            }
            else if( c == '\r' ) {
                // skip a following '\n'
                if( srcPos < off + len - 1 && cbuf[ srcPos + 1] == '\n' ) { srcPos++; }
                c = '\n';
            } // else if dos or pc-newline char
            else if( c == '\t' ) { c = ' '; }

            if( textAreaJustStarted && destPos == textBufferPos && c == '\n' ) {
                // new textarea text starts with newline
                // ignore it because first newline is nonsense
            } else {
                textBuffer[ destPos++ ] = c; // copy char over to result
            }
            textAreaJustStarted  = false;
        } // for each char in the value buffer
        textBufferPos = destPos;
    } //appendTextAreaText()

    /**
     *  Append the given chars to the text buffer <i>but</i>
     *  collapse whitespace.
     */
    private void appendDefaultText( char[] srcBuf, int off, int srcLen )
    {
        // Output never exceeds srcLen: the single leading space is written only after at least one
        // whitespace character was skipped.
        ensureTextBufferAppend( srcLen );

        char[] destBuf = textBuffer;
        char firstChar = 0, c;
        boolean needEvenOneSpace;
        int destPos = textBufferPos;
        int srcPos = off;
        int stopLimit = off + srcLen;
        // Skip leading whitespace; firstChar ends up holding the first other character, if there
        // is one.
        for( ; srcPos != stopLimit; srcPos++ ) {
            firstChar = srcBuf[ srcPos ];
            if( !isWhiteSpace( firstChar ) ) { break; }
        }
        needEvenOneSpace = srcPos != off;

        // Do we need to add a single space before the current content?
        if( needEvenOneSpace && !spaceAdded ) {
            if( fixer.isFirstWhitespaceAllowed( curNode ) ) {
                destBuf[destPos++] = ' ';
            }
            spaceAdded = true;
        }

        // Example: "  foo   bar " with spaceAdded false gives " foo bar " and leaves spaceAdded
        // true, so a next chunk starting with a space adds none. A chunk of only whitespace writes
        // at most the one leading space.
        if( srcPos != stopLimit ) {
            // We encountered a non-whitespace char (firstChar),
            // start scanning from the next char after that
            destBuf[ destPos++ ] = firstChar;
            srcPos++;
            needEvenOneSpace = true;
            for( ; srcPos != stopLimit; srcPos++ ) {
                c = srcBuf[ srcPos ];
                // Turn any possible control character to a simple space
                if( needEvenOneSpace ) {
                    if( isWhiteSpace( c ) ) {
                        needEvenOneSpace = false;
                        c = ' ';
                    }
                    destBuf[ destPos++ ] = c;
                } else if( !isWhiteSpace( c ) ) {
                    needEvenOneSpace = true;
                    destBuf[ destPos++ ] = c;
                }
            } // for each source char
            // spaceAdded is true exactly when the written text ends in a collapsed space.
            spaceAdded = !needEvenOneSpace;
        } // else if not line of all whitespace
        textBufferPos = destPos;
    } //appendDefaultText()

    /**
     *  Is this a valid whitespace character according to HTML4 standard.
     *  Also consider NUL whitespace as well
     */
    private static boolean isWhiteSpace( int c ) {
        // Besides the usual whitespace, form feed (12) and NUL count.
        if( c == ' ' || c == '\t' || c == '\n' || c == '\r' || 
                c == 12 || c == 0
            ) { return true; }
        return false;
    } //isWhiteSpace()

    /**
     * Reads the whole URL into a string, doubling the buffer each time it fills (2048, 4096, 8192
     * and so on); any IOException gives null.
     */
    private String loadDataOrNull( URL url ) {
        String fileScriptContents = null;
        try {
            Reader reader = CharIO.createURLReader( url );
            try {
                int totalRead = 0;
                char[] tmpBuf = new char[ 2048 ];
                while ( true ) {
                    int numRead = reader.read( tmpBuf, totalRead,
                        tmpBuf.length - totalRead );
                    if( numRead < 0 ) { break; }
                    totalRead += numRead;
                    if( totalRead == tmpBuf.length ) {
                        char[] newBuf = new char[ totalRead * 2 ];
                        System.arraycopy( tmpBuf, 0, newBuf, 0, totalRead );
                        tmpBuf = newBuf;
                    }
                } // while read chars
                fileScriptContents = new String( tmpBuf, 0, totalRead );
            } finally { reader.close(); }
        } catch( IOException e ) {
            if( Debug.ex ) { Debug.ex( e ); }
        }
        return fileScriptContents;
    } //loadDataOrNull()

    private void linkStyleSheet( Lex2 lex, String href, String type, String media, String title,
            DNode owner )
    {
        // A text/xsl sheet is only remembered for endDocument; a null type is treated as CSS and
        // any other type is ignored.
        if( type != null ) {
            if( type.equalsIgnoreCase( "text/xsl" ) ) {
                xsltSheet = href;
                return;
            }
            else if( !type.equalsIgnoreCase( "text/css" ) ) { return; }
        }
        URL url = doc.resolveURL( href );
        if( url == null ) { return; }
        DStyleSheet sheet = DOM.getInstance().createDStyleSheet(
                doc.defaultNamespace, owner, null, null );
        sheet.setHref( url.toExternalForm() );
        // A title is set only when there is an owner node.
        if( owner != null ) { sheet.setTitle( title ); }
        if( media != null ) { sheet.getMedia().setMediaText( media ); }
        CSSBuilder builder = new CSSBuilder( DDocument.names );
        // On an IOException the sheet is left out of the document.
        try {
            Reader reader = CharIO.createURLReader( url );
            try {
                builder.build( sheet, reader, url );
            } finally { reader.close(); }
        } catch( IOException e ) {
            if( Debug.ex ) { Debug.ex( e ); }
            sheet = null;
        }
        if( sheet != null ) {
            doc.addStyleSheet( sheet );
        }
    } //linkStyleSheet()


    // Take from last push above nsToQuit
    private final void closeNamespaces( DNode nsToQuit, DNode newContext ) {
        // Get rid of any namespaces now out of scope;
        for( DNode curNs = nsToQuit;
                curNs != null && curNs != newContext;
                curNs = curNs.getParentDNode() )
        {
            // Entries bound to inner nodes were pushed after those of outer ones, so popping from
            // the top while it matches each node, inner to outer, removes them in order.
            while( !prefixDefs.empty() &&
                    ((NSEntry)prefixDefs.peek()).node == curNs )
            {
                prefixDefs.pop();
            }
            while( !nsDefs.empty() &&
                    ((NSEntry)nsDefs.peek()).node == curNs )
            {
                nsDefs.pop();
            }
        } // for each node closing

        // defaultNamespace goes back to the nearest remaining default declaration, else to the
        // document's default.
        if( nsDefs.empty() ) { defaultNamespace = doc.defaultNamespace; }
        else { defaultNamespace = ((NSEntry)nsDefs.peek()).nsId; }
    } //closeNamespaces()

    /** Returns a namespace corresponding to the current prefix specified,
      *  or -1 if the prefix is unknown.
      */
    private final int getNamespaceFromPrefix( String prefix ) {
        // The "xmlns" prefix always maps to namespace 2 and is never looked up on the stack.
        if( "xmlns".equals( prefix ) ) { return 2; }

        NSEntry nse;
        for( int i = prefixDefs.size() - 1; i >= 0; i-- ) {
            nse = (NSEntry) prefixDefs.elementAt(i);
            if( nse.prefix.equals( prefix ) ) { return nse.nsId; }
        }
        return -1;
    } //getNamespaceFromPrefix()
    
    /**
     *  Should script bodies be ignored in the current context?
     */
    boolean shouldIgnoreScripts() {
        // Scripts are ignored when noJS is set; otherwise only when there is a current node and it
        // has tag id 58 or 59, or a counted frame element is still open.
        if( noJS ) { return true; }
        boolean ignoreScript = false;
        if( curNode != null ) {
            int curTagId = curNode.tagId;
            if( curTagId == 58 || curTagId == 59 ||
                iframeNesting != 0 )
            {
                ignoreScript = true;
            }
        }
        return ignoreScript;
    } //shouldIgnoreScripts()
} //class DOMBuilder
