package com.brarovia.tad.tools.qml.core.internal.indexer;

/**
 * Visitor over indexed files.
 */
public interface FileVisitor {
	
	/**
	 * Result of a visit, controlling further traversal.
	 */
	public enum State {
		CONTINUE,
		SKIP,
		ABORT
	}
	
	/**
	 * Returning SKIP or ABORT lets a visitor limit or end the traversal.
	 */
	State visit(IndexedFileComponent component);

	State visit(IndexedImage image);

	State visit(IndexedModel model);

	/**
	 * Default implementation that routes every visit to
	 * {@link #visit(IndexedFile)}, which continues the traversal.
	 */
	public class Adapter implements FileVisitor {
		public State visit(IndexedFile file) {
			return State.CONTINUE;
		}

		@Override
		public State visit(IndexedFileComponent component) {
			// The cast picks the IndexedFile overload, so this does not call itself recursively.
			return visit((IndexedFile) component);
		}

		@Override
		public State visit(IndexedImage image) {
			return visit((IndexedFile) image);
		}

		@Override
		public State visit(IndexedModel model) {
			return visit((IndexedFile) model);
		}
	}
}
