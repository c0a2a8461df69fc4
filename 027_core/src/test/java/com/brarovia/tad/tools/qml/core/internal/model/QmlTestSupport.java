package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.ModelTestUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.ui.IEditorInput;

/**
 * Runs QML models outside the workbench: an extension registry holding this plug-in's plugin.xml,
 * the static indexer of the built-in types, and a model controller over a string.
 */
public final class QmlTestSupport {

	/**
	 * Built once and shared by every context the tests create.
	 */
	private static IFileIndexer staticIndexer;

	private QmlTestSupport() {
	}

	/** A model context over the text, updated from it. */
	public static synchronized MasterModel context(String text) throws Exception {
		if (staticIndexer == null) {
			Object token = new Object();
			// The same token is the registry's master key and is handed to addContribution, so
			// that call accepts the contribution.
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
			// Relative to the working directory, which has to be this module's root.
			try (InputStream in = new FileInputStream("plugin.xml")) {
				registry.addContribution(in, ContributorFactorySimple.createContributor("com.brarovia.tad.tools.qml.core"),
						false, "plugin.xml", null, token);
			}
			// The default registry provider can be set only once per JVM, hence this one-time
			// block.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			staticIndexer = ModelTestUtil.internalTestHookGetStaticIndexer("src/test/resources/cascades-model.xml");
		}
		return new MasterModel(new StringController(text));
	}

	/** The controller of a model whose document is a string. */
	static final class StringController implements IQMLModelContextController, IInputFile {
		private String text;
		private TextSnapshot last;

		StringController(String text) {
			this.text = text;
			// The first snapshot matches the text, with an empty range.
			this.last = new TextSnapshot(text, TextRange.EMPTY);
		}

		public TextSnapshot getLastTextSnapshot() {
			return last;
		}

		public void setLastTextSnapshot(TextSnapshot snapshot) {
			last = snapshot;
		}

		public TextSnapshot updateLastToActualTextSnapshot() {
			return last = new TextSnapshot(text, TextRange.EMPTY);
		}

		public void recoverTextTo(TextSnapshot snapshot) {
			text = snapshot.getText();
		}

		public IFileIndexer createIndexer() {
			return staticIndexer;
		}

		public TextSnapshot applyEdits(List<DocumentEdit> edits) {
			StringBuilder sb = new StringBuilder(text);
			// Edits run from last to first so earlier offsets stay valid; this expects them sorted
			// by offset. With edits at 2 and 10, applying 10 first leaves offset 2 untouched.
			for (int i = edits.size() - 1; i >= 0; i--) {
				DocumentEdit edit = edits.get(i);
				sb.replace(edit.getOffset(), edit.getOffset() + edit.getLength(), edit.getText());
			}
			text = sb.toString();
			return updateLastToActualTextSnapshot();
		}

		public IInputFile getInputFile() {
			return this;
		}

		/**
		 * Tests have no display thread to check.
		 */
		public void assertDisplayThread() {
		}

		public <V> V executeOperation(String name, Callable<V> callable) throws org.eclipse.core.commands.ExecutionException {
			try {
				// Runs at once on the caller's thread. Any failure is wrapped with the operation's
				// name as the message.
				return callable.call();
			} catch (Exception e) {
				throw new org.eclipse.core.commands.ExecutionException(name, e);
			}
		}

		public String getDefaultLineDelimiter() {
			return "\n";
		}

		public IProject getProject() {
			return null;
		}

		public URI getAssetURI() {
			return null;
		}

		public boolean exists() {
			return true;
		}

		/** Counts as a workspace file, as the hovers want. */
		public boolean isResource() {
			return true;
		}

		public IPath getAbsolutePath() {
			return null;
		}

		public IFile getWorkspaceFile() {
			return null;
		}

		public IEditorInput getEditorInput() {
			return null;
		}
	}
}
