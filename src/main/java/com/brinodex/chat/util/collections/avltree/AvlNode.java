package com.brinodex.chat.util.collections.avltree;

/**
 * size counts this node plus all of its descendants. leftSize and rightSize treat a missing child
 * as 0.
 */
class AvlNode<T extends Comparable> {
	// Constructor
	public AvlNode(T theElement) {
		this(theElement, null, null);
	}

	public AvlNode(T theElement, AvlNode<T> lt, AvlNode<T> rt) {
		element = theElement;
		left = lt;
		right = rt;
		height = 1;
		size = 1;
	}

	int leftSize() {
		return this.left == null ? 0 : this.left.size;
	}

	int rightSize() {
		return this.right == null ? 0 : this.right.size;
	}

	T element; // The data in the node
	AvlNode<T> left; // Left child
	AvlNode<T> right; // Right child
	int height; // Height
	int size; // Size
}
