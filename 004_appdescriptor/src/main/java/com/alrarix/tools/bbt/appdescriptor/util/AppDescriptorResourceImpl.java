/*
 * Loads an app descriptor XML text into an EMF model and saves it by writing back the original
 * text after incremental updates, rather than by re-serializing. Every load path ends in
 * doLoad(Reader, Map). When no text location resolver is passed in options, that method buffers
 * the whole text, and the buffer also serves as range factory and text store. After parsing, it
 * corrects the recorded ranges against the text. Saving works only after a load left both an
 * updater and a text store. It applies model changes to the store and writes the store's whole
 * text.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.BBTXMLWriter;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.BasicRange;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.LocationAdapterImpl;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.SAXBBTXMLLoader;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.XMLBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.xml.sax.InputSource;

@SuppressWarnings( "nls" )
public class AppDescriptorResourceImpl extends XMLResourceImpl implements AppDescriptorResource {

	/**
	 * Kept across loads and rebuilt only when the resource set changes.
	 */
	private XMLPropertyMapping mapping;
	private TextLocationResolver textLocator;
	private IncrementalTextUpdater updater;
	/**
	 * Text that save writes. It stays null when no text store option is given and no buffer was
	 * made, and then saving throws.
	 */
	private IncrementalTextUpdater.TextStore store;
	private org.eclipse.emf.common.util.Diagnostic parseDiagnostic;


	public AppDescriptorResourceImpl( URI uri ) {
		super( uri );
	}

	@Override
	public void doLoad( InputSource inputSource, Map< ? , ? > options ) throws IOException {
		Reader reader = inputSource.getCharacterStream();
		if( reader != null ) {
			doLoad( reader, options );
		}
		else {
			InputStream inputStream = inputSource.getByteStream();
			if( inputStream != null ) {
				doLoad( inputStream, options );
			}
			else {
				URI uri = URI.createFileURI( inputSource.getSystemId() );
				doLoad( getResourceSet().getURIConverter().createInputStream( uri, options ), options );
			}
		}
	}

	
	/**
	 * Uses the charset from the URI's content description when the resource exists; otherwise, or
	 * when none is recorded, falls back to UTF-8.
	 */
	private String getCharset() throws IOException {
		URIConverter conv = getURIConverter();
		Map< String, ? > description = conv.exists( getURI(), null ) ? 
				getURIConverter().contentDescription( getURI(), null  )
				: Collections.< String, Object >emptyMap();
		String result = (String) description.get( "org.eclipse.core.runtime:charset" );
		if( result == null ) {
			result = "UTF-8";
		}
		return result;
	}

	@Override
	public void doLoad( InputStream inputStream, Map< ? , ? > options ) throws IOException {
		doLoad( new InputStreamReader( inputStream, getCharset() ), options );
	}

	/**
	 * Never propagates a parse failure: any exception is logged and the contents get a new, empty
	 * AppDescriptor instead.
	 */
	public void doLoad( Reader reader, Map< ? , ? > options )  throws IOException {
		if( options == null ) options = Collections.emptyMap();
		XMLBuffer buffer = null;
		try {
			textLocator = (TextLocationResolver) options.get( "com.alrarix.tools.bbt.apdescriptor:text_location_resolver" );
			if( textLocator == null ) {
				// Parsing re-reads the buffered string, so the offsets it records line up with the
				// buffer used for fix-ups and saving.
				buffer = new XMLBuffer( reader );
				textLocator = buffer;
				reader = new StringReader( buffer.get() );
			}
			LocationAdapter.Range.Factory rangeFactory = (LocationAdapter.Range.Factory) options.get( "com.alrarix.tools.bbt.apdescriptor:range_factory" );
			if( rangeFactory == null ) {
				if( buffer != null ) {
					rangeFactory = buffer;
				}
				else {
					rangeFactory = BasicRange.FACTORY_INSTANCE;
				}
			}
			if( mapping == null || mapping.getResourceSet() != getResourceSet() ) {
				mapping = new XMLPropertyMapping( getResourceSet() );
			}
			InputSource source = new InputSource( reader );
			SAXBBTXMLLoader loader = new SAXBBTXMLLoader( this, mapping, rangeFactory );
			AppDescriptor model = loader.load( source );
			getContents().add( model );
			parseDiagnostic = loader.getParseDiagnostic();
			store = (IncrementalTextUpdater.TextStore) options.get( "com.alrarix.tools.bbt.apdescriptor:text_store" );
			// If a resolver is supplied but no store, store stays null, so ranges are not
			// corrected, no updater is made and later saves throw.
			if( store == null ) {
				if( buffer != null ) {
					store = buffer;
				}
			}
			if( store != null ) {
				// Ranges are corrected before the writer is built over the same range factory and
				// store.
				fixUpTextLocations( store );
				initIncrementalUpdater( rangeFactory, store );
			}
		}
		catch( Exception e ) {
			AppDescriptorModelPlugin.INSTANCE.log( e );
			AppDescriptor model = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
			getContents().add( model );
		}
		finally {
			// Closes whichever reader was finally used, including the buffer's StringReader; close
			// errors are ignored.
			try { reader.close(); } catch( IOException e ) {}
		}
	}

	@Override
	public void doSave( OutputStream outputStream, Map< ? , ? > options ) throws IOException {
		// Checked before the writer is created, so nothing is encoded when saving is impossible.
		checkSave();
		doSave( new OutputStreamWriter( outputStream, getCharset() ), options );
	}

	private void checkSave() {
		if( updater == null || store == null ) {
			throw new IllegalStateException( "Cannot save resource without an incremental text updater and a text store." );
		}
	}

	@Override
	public void doSave( Writer writer, Map< ? , ? > options ) throws IOException {
		checkSave();
		// The updater first applies model changes to the store; the writer then receives the
		// complete text.
		updater.updateText();
		writer.write( store.get() );
		writer.flush();
	}

	public AppDescriptor getAppDescriptor() {
		return (AppDescriptor) EcoreUtil.getObjectByType( getContents(), AppDescriptorPackage.Literals.APP_DESCRIPTOR );
	}

	public TextLocationResolver getTextLocator() {
		return textLocator;
	}
	
	public XMLPropertyMapping getPropertyMapping() {
		return mapping;
	}

	public IncrementalTextUpdater getIncrementalTextUpdater() {
		return updater;
	}

	public org.eclipse.emf.common.util.Diagnostic getParseDiagnostic() {
		return parseDiagnostic;
	}

	private void initIncrementalUpdater( LocationAdapter.Range.Factory rangeFactory, IncrementalTextUpdater.TextStore store ) {
		updater = new BBTXMLWriter( this, rangeFactory, store );
	}
	
	private void fixUpTextLocations( IncrementalTextUpdater.TextStore store ) {
		// Visits the AppDescriptor and all its descendants; objects without a location adapter are
		// skipped.
		for( TreeIterator< ? > i = EcoreUtil.getAllContents( Collections.singleton( getAppDescriptor() ) ); i.hasNext(); ) {
			EObject next = (EObject) i.next();
			LocationAdapter loc = LocationAdapterImpl.getLocationAdapter( next );
			if( loc != null ) {
				for( LocationAdapter.Range range : loc.getAllRanges() ) {
					fixUpTextLocation( store, range );
				}
			}
		}
	}
	
	/**
	 * Handles three cases: the property-less root range, text-content ranges, and all other
	 * ranges, whose element start is corrected.
	 */
	private void fixUpTextLocation( IncrementalTextUpdater.TextStore store, LocationAdapter.Range rawRange ) {
		
		LocationAdapter.Range.Internal range = (LocationAdapter.Range.Internal) rawRange;
		
		// Fix up <qnx> element start
		if( range.getProperty() == null ) {
			if( range.getTarget() instanceof AppDescriptor ) {
				// locate the actual start of the <qnx> tag in the text
				Matcher m = Pattern.compile( "<\\s*qnx" ).matcher( store.get() );
				// The first match anywhere in the text wins; for example, a match at offset 45 on
				// a line starting at 40 gives column 5. The start tag's end line is kept.
				int start = m.find() ? m.start() : -1;
				if( start >= 0 ) {
					int startLine   = store.getLineOfOffset( start );
					int startColumn = start - store.getLineOffset( startLine );
					range.start( startLine, startColumn, range.getStartTagEndLine() );
				}
			}
		}
		
		// Fix up text value: drop a trailing "</" and surrounding whitespace
		if( range.getProperty() != null && isTextContent( range.getTarget(), range.getProperty() ) ) {
			// When the two characters just before the end column are "</", the end moves back by
			// 2. For example, a line starting at 100 with end column 12 checks offsets 110 and
			// 111.
			int begOfLine = store.getLineOffset( range.getEndLine() );
			int endOfText = range.getEndColumn();
			if( endOfText >= 2 ) {
				int lookAt = begOfLine  +  endOfText  -  2;
				if( store.getChar( lookAt ) == '<'  &&  store.getChar( lookAt + 1 ) == '/' ) {
					endOfText -= 2;
					range.end( range.getEndLine(), endOfText );
				}
			}
			// Then trims whitespace. For begOfText 200 and text "  abc ", start moves to 202 and
			// end to 205. All-whitespace text moves only the start, to the end.
			int begOfText = store.getLineOffset( range.getStartLine() ) + range.getStartColumn();
			endOfText = begOfLine + endOfText;
			int length = endOfText - begOfText;
			String text = store.get( begOfText, length );
			int offset;
			for( offset = 0; offset < length; offset++ ) {
				if( ! Character.isWhitespace( text.charAt( offset ) ) ) {
					break;
				}
			}
			int first = offset;
			if( offset > 0 ) {
				int line    = store.getLineOfOffset( begOfText + offset );
				int column  = begOfText + offset - store.getLineOffset( line );
				// The new start also becomes the start tag's end line.
				range.start( line, column, line );
			}
			// Bounded by first, so the end never moves before the trimmed start.
			for( offset = length; offset > first; offset-- ) {
				if( ! Character.isWhitespace( text.charAt( offset - 1 ) ) ) {
					break;
				}
			}
			if( offset < length ) {
				int line    = store.getLineOfOffset( begOfText + offset );
				int column  = begOfText + offset - store.getLineOffset( line );
				range.end( line, column );
			}
			return;
		}
		
		// Fix up element start
		int begOfLine = store.getLineOffset( range.getStartLine() );
		int begOfElement = range.getStartColumn();
		if( store.getChar( begOfLine + begOfElement ) == '<' ) {
			return;
		}
		String search = store.get( begOfLine, begOfElement );
		begOfElement = search.lastIndexOf( '<' );
		if( begOfElement >= 0 ) {
			AppDescriptorModelPlugin.tracef( AppDescriptorModelPlugin.CTX_BBTXML, "[bbt.xml] Adjusting element start location" );
			range.start( range.getStartLine(), begOfElement, range.getStartTagEndLine() );
		}
	}
	
	private boolean isTextContent( EObject owner, EStructuralFeature feature ) {
		// True only when a mapping entry exists for this owner and feature and marks it as text.
		XMLPropertyMapping.Entry mapping = getPropertyMapping().getMapping( owner, feature );
		if( mapping != null  &&  mapping.isText() ) {
			return true;
		}
		return false;
	}
}
