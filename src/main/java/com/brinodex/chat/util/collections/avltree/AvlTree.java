package com.brinodex.chat.util.collections.avltree;

import java.util.LinkedList;
import java.util.List;

/**
 * An AVL Tree class, implemented with simple recursion. This class is not
 * thread safe. <br/>
 * 
 * <p>
 * A method has been added to retrieve an element by its position (all elements
 * are ordered in ascending order from least to greatest) in the tree, in
 * logarithmic time instead of linear.
 * </p>
 * <p>
 * In addition, all elements are unique and any duplicates inserted into the
 * tree will be ignored.
 * </p>
 * 
 * 
 * @param <T>
 *            The type of comparable object to be stored in this tree.
 */
public class AvlTree<T extends Comparable<T>> {

    /**
     * Returned by indexOf when the element is absent. It is never a real position, because
     * positions start at 0.
     */
    public static final int INVALID_INDEX = -1;

    /** Holder object which represents an AVL Node that was not found. */
    private final AvlNode<T> NOT_FOUND = new AvlNode<T>(null);

    /**
     * The tree root.
     */
    private AvlNode<T> root;

    /**
     * Construct the tree.
     */
    public AvlTree() {
        this.root = null;
    }

    /**
     * Returns the element at the passed in index The list of elements is
     * ordered from lowest to greatest All elements are unique in this tree,
     * therefore it is also indexed by unique values It is bounded by
     * O(lg(total_elements))
     * 
     * @param index
     *            Zero-based position, from 0 to the total number of elements
     *            in this tree minus one
     * @return The element at the passed in index, or null if out of range
     */
    public T index(int index) {
        // Any index outside 0..size()-1, including a negative one, yields null rather than an
        // exception.
        return elementAt(index(index, this.root));
    }

    /**
     * Insert into the tree; duplicates are ignored. It is bounded by
     * O(lg(total_elements))
     * 
     * @param element
     *            The element to insert.
     * @return True if the item was inserted, false if it was already there.
     */
    public boolean insert(T element) {
        // The inner insert returns null only for a duplicate. A real insert always yields a
        // non-null, rebalanced root, so the root is replaced only on success.
        AvlNode<T> tmp = insert(element, this.root);

        if (tmp == null) {
            return false;
        }
        else {
            root = tmp;
            return true;
        }
    }

    /**
     * Update an element in this tree. The implementation of comparable compare
     * to must ensure that if the element has changed, that the element is still
     * returned to be 0 using Compare To, so that we can properly find the
     * element and update it within the tree. This method is bounded by
     * O(Lg(total_elements))
     * 
     * @param element
     *            The new element to update
     * @return True if the element was found and updated, false otherwise.
     */
    public boolean update(T element) {
        // Only the stored reference is swapped and no node moves. The new element must compare
        // equal to the one it replaces, or the ascending order no longer holds.
        return update(element, this.root);
    }

    /**
     * Remove from the tree. It is bounded by O(lg(total_elements)).
     * 
     * @param element
     *            The element to remove.
     */
    public boolean delete(T element) {
        // A null element is reported as not found instead of being passed to compareTo.
        if (element != null) {
            AvlNode<T> tmp = delete(element, this.root);
            // NOT_FOUND is a sentinel distinct from null, because null is a valid new root once
            // the last node is removed.
            if (tmp == NOT_FOUND) {
                return false;
            }
            root = tmp;
            return true;
        }
        return false;
    }

    /**
     * Find the smallest item in the tree.
     * 
     * @return The smallest item or null if empty.
     */
    public T findMin() {
        return elementAt(findMin(this.root));
    }

    /**
     * Returns the index that the passed in element is at it is bounded by
     * O(lg(total_elements))
     * 
     * @param element
     *            The element to find
     * @return The index the element is located at, returns INVALID_INDEX(-1)
     *         if the element was not found
     */
    public int indexOf(T element) {
        return indexOf(element, this.root);
    }

    /**
     * Find the largest item in the tree.
     * 
     * @return The largest item or null if empty.
     */
    public T findMax() {
        return elementAt(findMax(this.root));
    }

    /**
     * Find an item in the tree.
     * 
     * @param element
     *            The item to search for.
     * @return The matching item.
     */
    public T find(T element) {
        return elementAt(find(element, this.root));
    }

    /**
     * Make the tree logically empty.
     */
    public void clear() {
        this.root = null;
    }

    /**
     * Test if the tree is logically empty.
     * 
     * @return true if empty, false otherwise.
     */
    public boolean isEmpty() {
        return this.root == null;
    }

    /**
     * Print the tree contents in increasing order.
     */
    public void printTree() {
        if (isEmpty()) {
            System.out.println("Empty tree");
        }
        else {
            printTree(this.root);
        }
    }

    /**
     * Returns a List containing all items of this tree in increasing, sorted
     * order.
     * 
     * @return All items of this tree as a List.
     */
    public List<T> getAll() {
        final List<T> ls = new LinkedList<T>();
        getAll(this.root, ls);
        return ls;
    }

    /**
     * Gets the number of nodes in this tree.
     * 
     * @return The number of nodes in this tree.
     */
    public int size() {
        // Each node caches its subtree size, so this costs O(1) and needs no walk.
        return root == null ? 0 : root.size;
    }

    /**
     * Returns a List containing all items of this list in increasing, sorted
     * order.
     * 
     * @param subTree
     *            The tree to get each item to put into the list.
     * @param ls
     *            The list itself.
     */
    private void getAll(final AvlNode<T> subTree, final List<T> ls) {
        if (subTree != null) {
            // Follow in-order scheme.
            getAll(subTree.left, ls);
            // In-order walk (left subtree, node, right subtree), which produces ascending order.
            ls.add(subTree.element);
            getAll(subTree.right, ls);
        }
    }

    /**
     * Gets the element at the passed in Node
     * 
     * @param node
     *            The node to get the element from. Can be null.
     * @return The element at the passed in node
     */
    private T elementAt(AvlNode<T> node) {
        return node == null ? null : node.element;
    }

    /**
     * Returns the AVL node at the passed in index The list of elements is
     * ordered from lowest to greatest All elements are unique in this tree,
     * therefore it is also indexed by unique values It is bounded by
     * O(lg(total_elements))
     * 
     * @param index
     *            the zero-based index to find, from 0 to the number of
     *            elements in the subtree minus one
     * @param subTree
     *            The tree root
     * @return The node at the passed in index, or null if out of range
     */
    private AvlNode<T> index(int index, AvlNode<T> subTree) {
        // Walks by cached subtree sizes. With leftSize 3, index 3 is this node, index 1 goes left,
        // and index 5 goes right as 5 - 3 - 1 = 1. Reaching a null link means the index is out of
        // range; a negative index always ends that way.
        if (subTree == null) {
            return null;
        }
        else if (subTree.leftSize() == index) {
            return subTree;
        }
        else if (index < subTree.leftSize()) {
            return index(index, subTree.left);
        }
        else {
            return index(index - subTree.leftSize() - 1, subTree.right);
        }
    }

    /**
     * Returns the index that the passed in element is at it is bounded by
     * O(lg(total_elements))
     * 
     * @param element
     *            The element to find
     * @param subTree
     *            The tree root
     * @return The index the element is located at, returns INVALID_INDEX if
     *         the element was not found
     */
    private int indexOf(T element, AvlNode<T> subTree) {
        int innerIndex = INVALID_INDEX;
        if (subTree != null) {
            int result = element.compareTo(subTree.element);
            if (result == 0) {
                // We found it at this level, we will return the numbers of
                // elements at this level to the left of us as an index
                innerIndex = subTree.leftSize();
            }
            else if (result < 0) {
                // element < t, search left side of the tree
                // All the items are lesser in this branch as they are all less
                // than subtree
                innerIndex = indexOf(element, subTree.left);
            }
            else if (result > 0) {

                // element > t, search right side of tree
                // Since we are traversing down the right side, the elements
                // found come after the elements on the left of subTree.
                // This can shift the index so we have to account for that
                innerIndex = indexOf(element, subTree.right);
                // Example: with leftSize 2 here and the element at index 0 of the right subtree,
                // the result is 0 + 2 + 1 = 3.
                if (innerIndex != INVALID_INDEX) {
                    // We found it, tally up the number of lesser elements
                    // from other nodes we saved on the way back up.
                    innerIndex += subTree.leftSize();
                    // Add one for subTree itself because we searched down the
                    // right side of the tree
                    ++innerIndex;
                }
            }
        }
        return innerIndex;
    }

    /**
     * Gets the height of a node, returns -1 for null node.
     * 
     * @param t
     *            The node to check.
     * @return The height of the node.
     */
    private static int height(AvlNode t) {
        // A missing child counts as -1, so a leaf computes as max(-1, -1) + 1 = 0, and the height
        // differences in balance stay consistent.
        return t == null ? -1 : t.height;
    }

    /**
     * Internal method to insert into a subtree.
     * 
     * @param element
     *            The item to insert.
     * @param subTree
     *            The node that roots the tree.
     * @return The new root, or null if the item was already there.
     */
    private AvlNode<T> insert(T element, AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        if (subTree == null) {
            subTree = new AvlNode<T>(element, null, null);
        }
        else if (element.compareTo(subTree.element) < 0) {
            // element < t, add to left branch
            AvlNode recurse = insert(element, subTree.left);
            if (recurse == null) {
                return returnVal;
            }
            // Sizes grow only after the recursion reports a real insert, so a duplicate leaves
            // every count on the path unchanged.
            subTree.size += 1;
            subTree.left = recurse;
        }
        else if (element.compareTo(subTree.element) <= 0) {
            // element == t, do nothing
            return returnVal;
        }
        else {
            // element > t, add to right branch
            AvlNode recurse = insert(element, subTree.right);
            if (recurse == null) {
                return returnVal;
            }
            subTree.size += 1;
            subTree.right = recurse;
        }

        // balance also recomputes the height. For a new leaf that is 0, which replaces the value
        // set by the AvlNode constructor.
        returnVal = balance(subTree);
        return returnVal;
    }

    /**
     * Internal method to remove from a subtree. An attempt to remove an
     * element that is not present returns NOT_FOUND.
     * 
     * @param element
     *            element The item to remove.
     * @param subTree
     *            The node that roots the subtree, can be null.
     * @return The new root.
     */
    private AvlNode<T> delete(T element, AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        if (subTree == null) {
            // The sentinel propagates upward, so no size on the path is decremented and no link is
            // rewritten for an absent element.
            returnVal = NOT_FOUND;
        }
        // element < t, remove from left subtree
        else if (element.compareTo(subTree.element) < 0) {
            AvlNode<T> recurse = delete(element, subTree.left);
            if (recurse == NOT_FOUND) {
                returnVal = NOT_FOUND;
            }
            else {
                subTree.left = recurse;
                // The size drops only after the child subtree has confirmed the removal.
                subTree.size -= 1;
                returnVal = balance(subTree);
            }
        }
        // element > t, remove from right subtree
        else if (element.compareTo(subTree.element) > 0) {
            AvlNode<T> recurse = delete(element, subTree.right);
            if (recurse == NOT_FOUND) {
                returnVal = NOT_FOUND;
            }
            else {
                subTree.right = recurse;
                subTree.size -= 1;
                returnVal = balance(subTree);
            }
        }
        // We found the element that needs to be removed
        else if (subTree.left != null) {
            // Has a left child: replace with the largest element on the left
            subTree.element = findMax(subTree.left).element;
            // The maximum of the left subtree is always present, so this never returns NOT_FOUND.
            // It removes the copy left behind after that element moved up into this node.
            subTree.left = delete(subTree.element, subTree.left);
            subTree.size -= 1;
            returnVal = balance(subTree);
        }
        // No left child: the right child takes its place
        else {
            // This may be null, which is how a removed leaf disappears from its parent.
            returnVal = subTree.right;
        }
        return returnVal;
    }

    /**
     * Assures the AVL tree property of the passed in tree, that it is balanced.
     * 
     * @param subTree
     *            The subtree to balance
     */
    private AvlNode<T> balance(AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        if (subTree == null) {
            returnVal = null;
        }
        else {
            // A height gap above 1 between the two children breaks the AVL property and needs a
            // rotation.
            if (height(subTree.left) - height(subTree.right) > 1) {
                // Using >= picks a single rotation when both grandchildren have equal height,
                // which can occur after a delete. A double rotation in that case would leave the
                // subtree unbalanced.
                if (height(subTree.left.left) >= height(subTree.left.right)) {
                    subTree = rotateWithLeftChild(subTree);
                }
                else {
                    subTree = doubleWithLeftChild(subTree);
                }
            }
            else if (height(subTree.right) - height(subTree.left) > 1) {
                // Mirror of the left case, with the same handling of equal grandchild heights.
                if (height(subTree.right.right) >= height(subTree.right.left)) {
                    subTree = rotateWithRightChild(subTree);
                }
                else {
                    subTree = doubleWithRightChild(subTree);
                }
            }

            if (subTree != null) {
                // Rotations already set heights for the nodes they move. This refreshes the
                // current root and is the only height update when no rotation ran.
                subTree.height = max(height(subTree.left), height(subTree.right)) + 1;
            }

            returnVal = subTree;
        }

        return returnVal;
    }

    /**
     * Updates an element at the subtree specified. It searches the subtree
     * recursively for the matching node, then updates it.
     * 
     * @param element
     *            the new element to update
     * @param subTree
     *            the subtree to find the element to update from
     * @return true if the element was updated, false otherwise
     */

    private boolean update(T element, AvlNode<T> subTree) {
        boolean returnVal = false;

        if (subTree != null) {
            // The search path matches find, so the same elements are reachable here as there.
            if (element.compareTo(subTree.element) < 0) {
                returnVal = update(element, subTree.left);
            }
            else if (element.compareTo(subTree.element) > 0) {
                returnVal = update(element, subTree.right);
            }
            else if (element.compareTo(subTree.element) == 0) {
                subTree.element = element;
                returnVal = true;
            }
        }
        return returnVal;
    }

    /**
     * Internal method to find the smallest item in a subtree.
     * 
     * @param subTree
     *            The node that roots the tree.
     * @return Node containing the smallest item.
     */
    private AvlNode<T> findMin(AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        if (subTree == null) {
            returnVal = null;
        }
        else {
            AvlNode<T> currentNode = subTree;
            while (currentNode.left != null) {
                currentNode = currentNode.left;
            }
            returnVal = currentNode;
        }

        return returnVal;
    }

    /**
     * Internal method to find the largest item in a subtree.
     * 
     * @param subTree
     *            The node that roots the tree.
     * @return Node containing the largest item.
     */
    private AvlNode<T> findMax(AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        if (subTree == null) {
            returnVal = null;
        }
        else {
            AvlNode<T> currentNode = subTree;
            while (currentNode.right != null) {
                currentNode = currentNode.right;
            }
            returnVal = currentNode;
        }

        return returnVal;
    }

    /**
     * Internal method to find an item in a subtree.
     * 
     * @param element
     *            element is item to search for.
     * @param subTree
     *            The node that roots the tree.
     * @return Node containing the matched item.
     */
    private AvlNode<T> find(T element, AvlNode<T> subTree) {
        AvlNode<T> returnVal = null;

        // Iterative search. It ends at a null link when the element is absent, and elementAt turns
        // that null into a null result.
        while (subTree != null) {
            if (element.compareTo(subTree.element) < 0) {
                subTree = subTree.left;
            }
            else if (element.compareTo(subTree.element) > 0) {
                subTree = subTree.right;
            }
            else {
                returnVal = subTree;
                break;
            }
        }

        return returnVal;
    }

    /**
     * Internal method to print a subtree in sorted order.
     * 
     * @param t
     *            The node that roots the tree.
     */
    private void printTree(AvlNode<T> t) {
        if (t != null) {
            printTree(t.left);
            System.out.println(t.element);
            printTree(t.right);
        }
    }

    /**
     * Return maximum of lhs and rhs.
     * 
     * @param lhs
     *            First item.
     * @param rhs
     *            Second item.
     * @return The maximum.
     */
    private static int max(int lhs, int rhs) {
        return lhs <= rhs ? rhs : lhs;
    }

    /**
     * Rotate binary tree node with left child. For AVL trees, this is a single
     * rotation for case 1. Update heights, then return new root. <br/>
     * Also updates the size of the nodes after the rotation.
     * 
     * @param nodeToRotate
     *            The parent point of the subtree to rotate, cannot be null
     * @return The new root after rotation.
     */
    private static <T extends Comparable<T>> AvlNode<T> rotateWithLeftChild(AvlNode<T> nodeToRotate) {
        AvlNode<T> returnVal = nodeToRotate.left;
        nodeToRotate.left = returnVal.right;
        returnVal.right = nodeToRotate;
        // nodeToRotate is now the child, so its height and size are recomputed first; returnVal's
        // values are derived from them.
        nodeToRotate.height = max(height(nodeToRotate.left), height(nodeToRotate.right)) + 1;
        returnVal.height = max(height(returnVal.left), nodeToRotate.height) + 1;
        // Example: the left child holds 2 nodes on its left and 3 on its right, and the old root's
        // right subtree holds 4. The old root becomes 3 + 1 + 4 = 8 and the new root 8 + 1 + 2 =
        // 11, the same total as before the rotation.
        nodeToRotate.size = nodeToRotate.leftSize() + 1 + nodeToRotate.rightSize();
        returnVal.size = nodeToRotate.size + 1 + returnVal.leftSize();
        return returnVal;
    }

    /**
     * Rotate binary tree node with right child. For AVL trees, this is a single
     * rotation for case 4. Update heights, then return new root.
     * 
     * @param nodeToRotate
     *            The parent point of the subtree to rotate, cannot be null
     * @return The new root after rotation.
     */
    private static <T extends Comparable<T>> AvlNode<T> rotateWithRightChild(AvlNode<T> nodeToRotate) {
        AvlNode<T> returnVal = nodeToRotate.right;
        nodeToRotate.right = returnVal.left;
        returnVal.left = nodeToRotate;
        // Mirror of rotateWithLeftChild. The old root is refreshed first, because the new root's
        // height and size depend on it.
        nodeToRotate.height = max(height(nodeToRotate.left), height(nodeToRotate.right)) + 1;
        returnVal.height = max(height(returnVal.right), nodeToRotate.height) + 1;
        nodeToRotate.size = nodeToRotate.rightSize() + 1 + nodeToRotate.leftSize();
        returnVal.size = nodeToRotate.size + 1 + returnVal.rightSize();
        return returnVal;
    }

    /**
     * Double rotate binary tree node: first left child with its right child;
     * then node with new left child. For AVL trees, this is a double rotation
     * for case 2. Update heights, then return new root.
     * 
     * @param nodeToRotate
     *            The parent point of the subtree to rotate, cannot be null
     * @return The new root after rotation.
     */
    private static <T extends Comparable<T>> AvlNode<T> doubleWithLeftChild(AvlNode<T> nodeToRotate) {
        AvlNode<T> returnVal = null;
        // Left-right case. Rotating the left child first turns it into a left-left shape, which
        // the single rotation then fixes.
        nodeToRotate.left = rotateWithRightChild(nodeToRotate.left);
        returnVal = rotateWithLeftChild(nodeToRotate);
        return returnVal;
    }

    /**
     * Double rotate binary tree node: first right child with its left child;
     * then node with new right child. For AVL trees, this is a double rotation
     * for case 3. Update heights, then return new root.
     * 
     * @param nodeToRotate
     *            The parent point of the subtree to rotate, cannot be null
     * @return The new root after rotation.
     */
    private static <T extends Comparable<T>> AvlNode<T> doubleWithRightChild(AvlNode<T> nodeToRotate) {
        AvlNode<T> returnVal = null;
        // Right-left case. Rotating the right child first turns it into a right-right shape, which
        // the single rotation then fixes.
        nodeToRotate.right = rotateWithLeftChild(nodeToRotate.right);
        returnVal = rotateWithRightChild(nodeToRotate);
        return returnVal;
    }
}
