package meridian.util;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Dynamic bounding-volume tree over RectF boxes, with all nodes kept in one pooled list and
 * addressed by index. The index a caller gets from claimProxy is the leaf's node index and stays
 * valid until releaseProxy or releaseAllProxies.
 */
public class AABBDynamicCollisionTree {

	private static final float ARBITRARY_INSET = 0.1f;
	private static final float ARBITRARY_MULTIPLYER = 2.0f;
	private static final int DEFAULT_CAPACITY = 16;
	/**
	 * Index used as "no node" for children, parent and the end of the free list. A leaf is a node
	 * whose child1 equals this value.
	 */
	private static final int NULL_COLLISION_TREE_NODE = -1;

	public static interface AABBComparator {
		public boolean intersects(RectF fatAABB, int proxyId);
	}

	/*
	 * Internal class which implements a node of the tree structure. The link
	 * holds the parent while the node is in use and the next free node while
	 * it is on the free list.
	 */

	private static class CollisionTreeNode {
		/**
		 * For a leaf this is the fattened box; for an internal node it is always reset to the
		 * union of its two children's boxes.
		 */
		public RectF rect;
		public Object userData;

		/**
		 * A height of -1 marks a node as free. allocateNode sets it to 0, and freeNode sets it
		 * back to -1. The scans in maxBalance, areaRatio, rebuildBottomUp and releaseAllProxies
		 * use this mark to skip free slots.
		 */
		public int child1, child2, height;

		public CollisionTreeNode() {
			rect = new RectF();
			userData = null;
			child1 = child2 = NULL_COLLISION_TREE_NODE;
			height = 0;
		}

		public boolean isLeaf() {
			return (child1 == NULL_COLLISION_TREE_NODE);
		}

		public int parent() {
			return link;
		}

		public int next() {
			return link;
		}

		public void setParent(int l) {
			link = l;
		}

		public void setNext(int l) {
			link = l;
		}

		/**
		 * One field serves two roles: the parent index while the node is in the tree, and the next
		 * free index while it is on the free list. Reading parent() on a free node gives the
		 * free-list successor.
		 */
		public int link;
	}

	/*
	 * Member variables.
	 */

	private int m_root;
	private int m_nodeCount;
	private int m_nodeCapacity;
	private int m_freeList;

	private ArrayList<CollisionTreeNode> m_nodes;

	/*
	 * Our Constructors, we have a default constructor which has arbitrary
	 * constants, and then a full constructor.
	 */

	public AABBDynamicCollisionTree() {
		this(DEFAULT_CAPACITY);
	}

	public AABBDynamicCollisionTree(int initialCapacity) {
		m_root = NULL_COLLISION_TREE_NODE;
		m_nodeCount = 0;
		m_nodeCapacity = initialCapacity <= 0 ? DEFAULT_CAPACITY
				: initialCapacity;
		// Every slot starts free, chained 0 -> 1 -> ... -> capacity-1 -> NULL, so the first
		// allocation returns index 0.
		m_freeList = 0;

		m_nodes = new ArrayList<CollisionTreeNode>(m_nodeCapacity);

		for (int i = 0; i < m_nodeCapacity - 1; i++) {
			CollisionTreeNode cn = new CollisionTreeNode();
			cn.setNext(i + 1);
			cn.height = -1;
			m_nodes.add(cn);
		}
		CollisionTreeNode cn = new CollisionTreeNode();
		cn.setNext(NULL_COLLISION_TREE_NODE);
		cn.height = -1;
		m_nodes.add(cn);
	}

	/*
	 * Here we Allocate a node which can be used on our tree. If we are out of
	 * nodes, we resize our tree. Implicitly we create a free list which
	 * contains nodes available for use in our tree.
	 */

	private int allocateNode() {
		// Expand the node pool as needed.
		if (m_freeList == NULL_COLLISION_TREE_NODE) {
			assert (m_nodeCount == m_nodeCapacity) : "Node allocation happend while out of balance.";

			// Growth doubles the pool. For example, capacity 16 with all 16 slots used grows to
			// 32, and slots 16..31 are chained in order as the new free list. Existing indices
			// never move, so proxy ids stay valid.
			m_nodeCapacity *= 2;

			for (int i = m_nodeCount; i < m_nodeCapacity - 1; i++) {
				CollisionTreeNode cn = new CollisionTreeNode();
				cn.setNext(i + 1);
				cn.height = -1;
				m_nodes.add(cn);
			}
			CollisionTreeNode cn = new CollisionTreeNode();
			cn.setNext(NULL_COLLISION_TREE_NODE);
			cn.height = -1;
			m_nodes.add(cn);

			m_freeList = m_nodeCount;
		}

		int node = m_freeList;
		CollisionTreeNode cn = m_nodes.get(node);
		m_freeList = cn.next();
		// Reset link so a fresh node has no parent until a caller or insertLeaf sets one.
		cn.setNext(NULL_COLLISION_TREE_NODE);
		cn.child1 = NULL_COLLISION_TREE_NODE;
		cn.child2 = NULL_COLLISION_TREE_NODE;
		cn.height = 0;
		cn.userData = null;
		++m_nodeCount;
		return node;
	}

	/*
	 * Free a node, return it to the free list.
	 */

	private void freeNode(int nodeId) {
		assert (0 <= nodeId && nodeId < m_nodeCapacity) : "Proxy Id out of bounds.";
		assert (m_nodeCount > 0) : "Unbalanced Node Count";
		CollisionTreeNode cn = m_nodes.get(nodeId);
		// Push to the front of the free list, so the most recently freed slot is reused first.
		// Only the index is recycled; rect contents stay stale until they are overwritten.
		cn.setNext(m_freeList);
		cn.height = -1;
		m_freeList = nodeId;
		--m_nodeCount;
	}

	/*
	 * Here we insert a new leaf into the tree. We do this by walking down the
	 * tree, at each node finding the minimal resulting tree for each
	 * branch. We then take back the branch which gives us the best tree, and
	 * then add a new parent to insert ourselves in.
	 */

	private void insertLeaf(int leaf) {
		if (m_root == NULL_COLLISION_TREE_NODE) {
			m_root = leaf;
			m_nodes.get(m_root).setParent(NULL_COLLISION_TREE_NODE);
			return;
		}

		CollisionTreeNode leafNode = m_nodes.get(leaf);
		RectF leafAABB = leafNode.rect;

		// Descend while the estimated cost of going deeper beats pairing the leaf with the current
		// node. For example, with a node area of 100 and a union with the leaf of 120, cost is
		// 2*120=240 and inheritanceCost is 2*(120-100)=40. A child is chosen only if its area
		// growth plus 40 is below 240.
		int index = m_root;
		CollisionTreeNode indexNode = m_nodes.get(index);

		while (!indexNode.isLeaf()) {

			int child1 = indexNode.child1;
			CollisionTreeNode child1Node = m_nodes.get(child1);

			int child2 = indexNode.child2;
			CollisionTreeNode child2Node = m_nodes.get(child2);

			float area = area(indexNode.rect);

			RectF combinedAABB = new RectF(indexNode.rect);
			combinedAABB.union(leafAABB);
			float combinedArea = area(combinedAABB);

			// Cost of creating a new parent for this node and the new leaf.
			float cost = ARBITRARY_MULTIPLYER * combinedArea;

			// Minimum cost of pushing the leaf further down the tree.
			float inheritanceCost = ARBITRARY_MULTIPLYER
					* (combinedArea - area);

			float cost1;
			{
				RectF aabb = new RectF(leafAABB);
				aabb.union(child1Node.rect);
				if (child1Node.isLeaf()) {
					// Cost of creating a new node combined with the existing
					// cost of the leaf.
					cost1 = area(aabb) + inheritanceCost;
				} else {
					// The Change in value of the node is then combined with the
					// cost of inserting the leaf at successive levels.
					cost1 = area(aabb) - area(child1Node.rect) + inheritanceCost;
				}
			}

			float cost2;
			{
				RectF aabb = new RectF(leafAABB);
				aabb.union(child2Node.rect);
				if (child2Node.isLeaf()) {
					// Cost of creating a new node combined with the existing
					// cost of the leaf.
					cost2 = area(aabb) + inheritanceCost;
				} else {
					// The Change in value of the node is then combined with the
					// cost of inserting the leaf at successive levels.
					cost2 = area(aabb) - area(child2Node.rect) + inheritanceCost;
				}
			}

			// Descend according to the minimum cost.
			if (cost < cost1 && cost < cost2) {
				break;
			}

			// Descend
			if (cost1 < cost2) {
				index = child1;
			} else {
				index = child2;
			}

			indexNode = m_nodes.get(index);
		}

		int sibling = index;

		// Create a new parent
		int oldParent = m_nodes.get(sibling).parent();
		int newParent = allocateNode();
		CollisionTreeNode newParentNode = m_nodes.get(newParent);
		newParentNode.setParent(oldParent);
		newParentNode.userData = null;
		// The new parent's box is set here, but its height and box are recomputed in the walk
		// below together with every ancestor.
		newParentNode.rect.set(leafAABB);
		newParentNode.rect.union(m_nodes.get(sibling).rect);
		newParentNode.height = m_nodes.get(sibling).height + 1;

		if (oldParent != NULL_COLLISION_TREE_NODE) {
			// The sibling was not the root.
			CollisionTreeNode oldParentNode = m_nodes.get(oldParent);
			if (oldParentNode.child1 == sibling) {
				oldParentNode.child1 = newParent;
			} else {
				oldParentNode.child2 = newParent;
			}

			newParentNode.child1 = sibling;
			newParentNode.child2 = leaf;
			m_nodes.get(sibling).setParent(newParent);
			m_nodes.get(leaf).setParent(newParent);
		} else {
			// The sibling was the root.
			newParentNode.child1 = sibling;
			newParentNode.child2 = leaf;
			m_nodes.get(sibling).setParent(newParent);
			m_nodes.get(leaf).setParent(newParent);
			m_root = newParent;
		}

		// Walk back up the tree fixing heights and AABBs
		index = m_nodes.get(leaf).parent();
		while (index != NULL_COLLISION_TREE_NODE) {
			index = balance(index);

			indexNode = m_nodes.get(index);
			int child1 = indexNode.child1;
			int child2 = indexNode.child2;

			assert (child1 != NULL_COLLISION_TREE_NODE || child2 != NULL_COLLISION_TREE_NODE) : "Invalid child specified.";

			CollisionTreeNode child1Node = m_nodes.get(child1);
			CollisionTreeNode child2Node = m_nodes.get(child2);

			indexNode.height = 1 + Math.max(child1Node.height,
					child2Node.height);

			indexNode.rect.set(child1Node.rect);
			indexNode.rect.union(child2Node.rect);

			index = indexNode.parent();
		}
	}

	/**
	 * This only detaches the leaf from the tree. The leaf's own slot stays allocated, and the
	 * caller frees or reinserts it. Its parent is freed here, and the sibling takes the parent's
	 * place.
	 */
	private void removeLeaf(int leaf) {

		if (leaf == m_root) {
			m_root = NULL_COLLISION_TREE_NODE;
			return;
		}

		CollisionTreeNode leafNode = m_nodes.get(leaf);
		int parent = leafNode.parent();
		CollisionTreeNode parentNode = m_nodes.get(parent);

		int grandParent = parentNode.parent();
		int sibling;

		if (parentNode.child1 == leaf) {
			sibling = parentNode.child2;
		} else {
			sibling = parentNode.child1;
		}

		CollisionTreeNode siblingNode = m_nodes.get(sibling);

		if (grandParent != NULL_COLLISION_TREE_NODE) {
			CollisionTreeNode grandParentNode = m_nodes.get(grandParent);

			// Destroy the parent and connect the sibling to the grandparent.
			if (grandParentNode.child1 == parent) {
				grandParentNode.child1 = sibling;
			} else {
				grandParentNode.child2 = sibling;
			}

			siblingNode.setParent(grandParent);
			freeNode(parent);

			// Adjust Ancestors.
			int index = grandParent;
			while (index != NULL_COLLISION_TREE_NODE) {
				index = balance(index);

				CollisionTreeNode indexNode = m_nodes.get(index);

				int child1 = indexNode.child1;
				int child2 = indexNode.child2;

				CollisionTreeNode child1Node = m_nodes.get(child1);
				CollisionTreeNode child2Node = m_nodes.get(child2);

				indexNode.rect.set(child1Node.rect);
				indexNode.rect.union(child2Node.rect);
				indexNode.height = 1 + Math.max(child1Node.height,
						child2Node.height);

				index = indexNode.parent();
			}
        }
		else {
			m_root = sibling;
			siblingNode.setParent(NULL_COLLISION_TREE_NODE);
			freeNode(parent);
		}
	}

	private float area(RectF rect) {
		// Width times height of the box; used as the cost measure when choosing where to insert or
		// pair nodes.
		return rect.width() * rect.height();
	}

	/*
	 * Perform a left or right rotation if node A is imbalanced. Returns the new
	 * root index.
	 */

	private int balance(int iA) {
		assert (iA != NULL_COLLISION_TREE_NODE) : "Balance requested for invalid node id.";

		CollisionTreeNode A = m_nodes.get(iA);

		// Nodes of height 0 or 1 cannot be off by more than 1.
		if (A.isLeaf() || A.height < 2) {
			return iA;
		}

		int iB = A.child1;
		int iC = A.child2;

		assert (0 <= iB && iB < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";
		assert (0 <= iC && iC < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";

		CollisionTreeNode B = m_nodes.get(iB);
		CollisionTreeNode C = m_nodes.get(iC);

		int balance = C.height - B.height;

		// Rotate C up
		if (balance > 1) {
			int iF = C.child1;
			int iG = C.child2;
			CollisionTreeNode F = m_nodes.get(iF);
			CollisionTreeNode G = m_nodes.get(iG);

			assert (0 <= iF && iF < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";
			assert (0 <= iG && iG < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";

			// Swap A and C
			C.child1 = iA;
			C.setParent(A.parent());
			A.setParent(iC);

			// A's Old Parent should point to C
			if (C.parent() != NULL_COLLISION_TREE_NODE) {
				CollisionTreeNode cParent = m_nodes.get(C.parent());
				if (cParent.child1 == iA) {
					cParent.child1 = iC;
				} else {
					assert (cParent.child2 == iA) : "Unbalanced child assignment.";
					cParent.child2 = iC;
				}
			} else {
				m_root = iC;
			}

			// Rotate
			if (F.height > G.height) {
				C.child2 = iF;
				A.child2 = iG;
				G.setParent(iA);
				A.rect.set(B.rect);
				A.rect.union(G.rect);
				C.rect.set(A.rect);
				C.rect.union(F.rect);
				A.height = 1 + Math.max(B.height, G.height);
				C.height = 1 + Math.max(A.height, F.height);
			} else {
				C.child2 = iG;
				A.child2 = iF;
				F.setParent(iA);
				A.rect.set(B.rect);
				A.rect.union(F.rect);
				C.rect.set(A.rect);
				C.rect.union(G.rect);
				A.height = 1 + Math.max(B.height, F.height);
				C.height = 1 + Math.max(A.height, G.height);
			}

			return iC;
		}

		// Rotate B up
		if (balance < -1) {
			int iD = B.child1;
			int iE = B.child2;
			CollisionTreeNode D = m_nodes.get(iD);
			CollisionTreeNode E = m_nodes.get(iE);

			assert (0 <= iD && iD < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";
			assert (0 <= iE && iE < m_nodeCapacity) : "Balance encountered out of bounds Proxy Id";

			// Swap A and B
			B.child1 = iA;
			B.setParent(A.parent());
			A.setParent(iB);

			// A's old parent should point to B
			if (B.parent() != NULL_COLLISION_TREE_NODE) {
				CollisionTreeNode bParent = m_nodes.get(B.parent());

				if (bParent.child1 == iA) {
					bParent.child1 = iB;
				} else {
					assert (bParent.child2 == iA) : "Unbalanced child assignment.";
					bParent.child2 = iB;
				}
			} else {
				m_root = iB;
			}

			// Rotate
			if (D.height > E.height) {
				B.child2 = iD;
				A.child1 = iE;
				E.setParent(iA);
				A.rect.set(C.rect);
				A.rect.union(E.rect);
				B.rect.set(A.rect);
				B.rect.union(D.rect);
				A.height = 1 + Math.max(C.height, E.height);
				B.height = 1 + Math.max(A.height, D.height);
			} else {
				B.child2 = iE;
				A.child1 = iD;
				D.setParent(iA);
				A.rect.set(C.rect);
				A.rect.union(D.rect);
				B.rect.set(A.rect);
				B.rect.union(E.rect);
				A.height = 1 + Math.max(C.height, D.height);
				B.height = 1 + Math.max(A.height, E.height);
			}

			return iB;
		}

		// No rotation necessary.
		return iA;
	}

	/*
	 * Checks that our colision Tree data structure is valid. The Compute height
	 * is an expensive operation and should mainly be used for testing.
	 */

	public void validate() {
		validateStructure(m_root);
		validateMetrics(m_root);

		int freeCount = 0;
		int freeIndex = m_freeList;
		while (freeIndex != NULL_COLLISION_TREE_NODE) {
			assert (0 <= freeIndex && freeIndex < m_nodeCapacity) : "Invalid free index.";
			freeIndex = m_nodes.get(freeIndex).next();
			++freeCount;
		}

		assert (height() == computeHeight()) : "Invalid, computed and stored heights don't match.";
		assert (m_nodeCount + freeCount == m_nodeCapacity) : "Invalid, Used nodes + free nodes does not equal total nodes!";
	}

	/*
	 * Returns the stored height of the collision tree. computeHeight recomputes
	 * it recursively and is very expensive, so it should be avoided.
	 */

	private int height() {
		// An empty tree reports 0, the same as a tree holding a single leaf.
		if (m_root == NULL_COLLISION_TREE_NODE) {
			return 0;
		}

		return m_nodes.get(m_root).height;
	}

	private int computeHeight() {
		if (m_root == NULL_COLLISION_TREE_NODE) {
			return 0;
		}
		return computeHeight(m_root);
	}

	private int computeHeight(int nodeId) {
		assert (0 <= nodeId && nodeId < m_nodeCapacity) : "Invalid node Id";
		CollisionTreeNode node = m_nodes.get(nodeId);
		if (node.isLeaf()) {
			return 0;
		}
		int height1 = computeHeight(node.child1);
		int height2 = computeHeight(node.child2);
		return 1 + Math.max(height1, height2);
	}

	/*
	 * This recurses the entire collision tree to ensure the structure of our
	 * tree is correct. This should be implicitly correct if move, remove, and
	 * insert all function correctly, but is useful for the purpose of testing.
	 */

	private void validateStructure(int index) {
		if (index == NULL_COLLISION_TREE_NODE) {
			return;
		}

		CollisionTreeNode indexNode = m_nodes.get(index);

		if (index == m_root) {
			assert (indexNode.parent() == NULL_COLLISION_TREE_NODE) : "Invalid Structure, root node has a parent!";
		}

		int child1 = indexNode.child1;
		int child2 = indexNode.child2;

		if (indexNode.isLeaf()) {
			assert (child1 == NULL_COLLISION_TREE_NODE) : "Invalid Structure a leaf has children!";
			assert (child2 == NULL_COLLISION_TREE_NODE) : "Invalid Structure a leaf has children!";
			assert (indexNode.height == 0) : "Invalid Structure a leaf has height!";
			return;
		}

		assert (0 <= child1 && child1 < m_nodeCapacity) : "Invalid Structure, a child is outside the bounds of our array!";
		assert (0 <= child2 && child2 < m_nodeCapacity) : "Invalid Structure, a child is outside the bounds of our array!";
		assert (m_nodes.get(child1).parent() == index) : "Invalid Structure, a child has a different parent!";
		assert (m_nodes.get(child2).parent() == index) : "Invalid Structure, a child has a different parent!";

		validateStructure(child1);
		validateStructure(child2);
	}

	/*
	 * This recursively checks height and AABB invarients to ensure our
	 * datastructure hasn't been corrupted.
	 */

	private void validateMetrics(int index) {
		if (index == NULL_COLLISION_TREE_NODE) {
			return;
		}

		CollisionTreeNode indexNode = m_nodes.get(index);

		int child1 = indexNode.child1;
		int child2 = indexNode.child2;

		if (indexNode.isLeaf()) {
			assert (child1 == NULL_COLLISION_TREE_NODE) : "Invalid Structure a leaf has children!";
			assert (child2 == NULL_COLLISION_TREE_NODE) : "Invalid Structure a leaf has children!";
			assert (indexNode.height == 0) : "Invalid Structure a leaf has height!";
			return;
		}

		assert (0 <= child1 && child1 < m_nodeCapacity) : "Invalid Structure, a child is outside the bounds of our array!";
		assert (0 <= child2 && child2 < m_nodeCapacity) : "Invalid Structure, a child is outside the bounds of our array!";

		CollisionTreeNode child1Node = m_nodes.get(child1);
		CollisionTreeNode child2Node = m_nodes.get(child2);

		int height1 = child1Node.height;
		int height2 = child2Node.height;
		int height = 1 + Math.max(height1, height2);
		assert (indexNode.height == height) : "Invalid Metrics heights dont add up!";

		RectF aabb = new RectF(child1Node.rect);
		aabb.union(child2Node.rect);
		assert (aabb.equals(indexNode.rect)) : "Invalid Metrics, AABB doesn't match union of children's AABBs.";

		validateMetrics(child1);
		validateMetrics(child2);
	}

	/**
	 * Largest height difference between the two children of any internal node above height 1.
	 * After balancing, this should stay at or below 1.
	 */
	public int maxBalance() {
		int maxBalance = 0;
		for (int i = 0; i < m_nodeCapacity; ++i) {
			CollisionTreeNode node = m_nodes.get(i);
			if (node.height <= 1) {
				continue;
			}

			assert (!node.isLeaf()) : "Node is a leaf with a height >= 1";

			int child1 = node.child1;
			int child2 = node.child2;
			int balance = Math.abs(m_nodes.get(child2).height
					- m_nodes.get(child1).height);
			maxBalance = Math.max(maxBalance, balance);
		}

		return maxBalance;
	}

	/**
	 * Sum of the areas of all in-use nodes divided by the root's area; an empty tree gives 0. A
	 * root with zero area makes the division produce infinity or NaN.
	 */
	public float areaRatio() {
		if (m_root == NULL_COLLISION_TREE_NODE) {
			return 0.0f;
		}

		CollisionTreeNode root = m_nodes.get(m_root);
		float rootArea = area(root.rect);

		float totalArea = 0.0f;
		for (int i = 0; i < m_nodeCapacity; ++i) {
			CollisionTreeNode node = m_nodes.get(i);
			if (node.height < 0) {
				continue;
			}
			totalArea += area(node.rect);
		}

		return totalArea / rootArea;
	}

	/**
	 * Discards all internal nodes, then greedily pairs the two subtrees whose union has the
	 * smallest area until one root remains. Each round scans all pairs, so the total cost grows
	 * with the cube of the leaf count.
	 */
	public void rebuildBottomUp() {
		// Sized by the used count before internal nodes are freed, which is enough room for every
		// leaf.
		int[] nodes = new int[m_nodeCount];
		int count = 0;

		// Build array of leaves. Free internal nodes
		for (int i = 0; i < m_nodeCapacity; ++i) {
			CollisionTreeNode cn = m_nodes.get(i);
			if (cn.height < 0) {
				continue;
			}

			if (cn.isLeaf()) {
				cn.setParent(NULL_COLLISION_TREE_NODE);
				nodes[count] = i;
				++count;
			} else {
				freeNode(i);
			}
		}

		while (count > 1) {
			float minCost = Float.MAX_VALUE;
			int iMin = -1, jMin = -1;
			for (int i = 0; i < count; ++i) {
				RectF aabbi = new RectF(m_nodes.get(nodes[i]).rect);

				for (int j = i + 1; j < count; ++j) {
					RectF aabbj = m_nodes.get(nodes[j]).rect;
					RectF b = new RectF(aabbi);
					b.union(aabbj);
					float cost = area(b);

					if (cost < minCost) {
						iMin = i;
						jMin = j;
						minCost = cost;
					}
				}
			}

			int index1 = nodes[iMin];
			int index2 = nodes[jMin];
			CollisionTreeNode child1Node = m_nodes.get(index1);
			CollisionTreeNode child2Node = m_nodes.get(index2);

			int parentIndex = allocateNode();
			CollisionTreeNode parentNode = m_nodes.get(parentIndex);
			parentNode.child1 = index1;
			parentNode.child2 = index2;
			parentNode.height = 1 + Math.max(child1Node.height, child2Node.height);
			parentNode.rect.set(child1Node.rect);
			parentNode.rect.union(child2Node.rect);
			parentNode.setParent(NULL_COLLISION_TREE_NODE);

			child1Node.setParent(parentIndex);
			child2Node.setParent(parentIndex);

			// Remove jMin by moving the last entry into its place, and put the new parent at iMin.
			// iMin is always less than jMin, so the parent never lands in the discarded tail.
			nodes[jMin] = nodes[count - 1];
			nodes[iMin] = parentIndex;
			--count;
		}

		m_root = count > 0 ? nodes[0] : NULL_COLLISION_TREE_NODE;

		validate();
	}

	/**
	 * Stores a copy of rect grown by 0.1 on every side. For example, a 10x10 box becomes
	 * 10.2x10.2. The returned id is what the other proxy methods expect.
	 */
	public int claimProxy(RectF rect, Object userData) {
		int proxy = allocateNode();

		CollisionTreeNode proxyNode = m_nodes.get(proxy);
		// Fatten the aabb.
		proxyNode.rect.set(rect);
		proxyNode.rect.inset(-ARBITRARY_INSET, -ARBITRARY_INSET);
		proxyNode.userData = userData;
		proxyNode.height = 0;

		insertLeaf(proxy);

		return proxy;
	}

	public void releaseProxy(int proxyId) {
		assert (0 <= proxyId && proxyId < m_nodeCapacity) : "Proxy Id out of bounds.";
		CollisionTreeNode proxyNode = m_nodes.get(proxyId);
		assert (proxyNode.isLeaf()) : "Attempted to release a non leaf node.";
		removeLeaf(proxyId);
		// The leaf is freed only after removeLeaf has unlinked it.
		freeNode(proxyId);
	}

	public void releaseAllProxies() {
		// Frees every in-use slot, leaves and internal nodes alike, so after this the count is 0
		// and the whole pool is on the free list.
		for (int i = 0; i < m_nodeCapacity; ++i) {
			CollisionTreeNode cn = m_nodes.get(i);
			if (cn.height >= 0) {
				freeNode(i);
			}
		}

		m_root = NULL_COLLISION_TREE_NODE;
	}

	/**
	 * Returns false and leaves the tree untouched while the current fat box still contains rect.
	 * Otherwise the proxy is reinserted with a new fat box, and true is returned. Both rect and
	 * displacement are modified in place.
	 */
	public boolean moveProxy(int proxyId, RectF rect, PointF displacement) {

		assert (0 <= proxyId && proxyId < m_nodeCapacity) : "Proxy Id out of bounds.";
		CollisionTreeNode proxyNode = m_nodes.get(proxyId);
		assert (proxyNode.isLeaf()) : "Attempted to move a non leaf node.";

		if (proxyNode.rect.contains(rect)) {
			return false;
		}

		removeLeaf(proxyId);

		// Fatten the rect and extend it in the direction of movement.
		rect.inset(-ARBITRARY_INSET, -ARBITRARY_INSET);
		
		// The box is stretched only on the side the object moves toward, by twice the
		// displacement. For example, a displacement of (3,-1) extends right by 6 and top by -2,
		// after the 0.1 margin is applied.
		displacement.x *= ARBITRARY_MULTIPLYER; displacement.y *= ARBITRARY_MULTIPLYER;
		if(displacement.x < 0){
			rect.left += displacement.x;
		}
		else{
			rect.right += displacement.x;
		}
		if(displacement.y < 0){
			rect.top += displacement.y;
		}
		else{
			rect.bottom += displacement.y;
		}

		proxyNode.rect.set(rect);

		insertLeaf(proxyId);

		return true;
	}

	public Object userData(int proxyId) {
		assert (0 <= proxyId && proxyId < m_nodeCapacity) : "Proxy Id out of bounds!";
		return m_nodes.get(proxyId).userData;
	}

	/**
	 * Returns the node's own RectF, not a copy. Changing it alters the tree.
	 */
	public RectF fatRect(int proxyId) {
		assert (0 <= proxyId && proxyId < m_nodeCapacity) : "Proxy Id out of bounds!";
		return m_nodes.get(proxyId).rect;
	}

	// find an arbitrary sized rect helper.

	public boolean query(AABBComparator test, RectF rect) {

		ArrayList<Integer> stack = new ArrayList<Integer>(128);

		// On an empty tree the root is NULL, and it is skipped by the check below.
		stack.add(m_root);

		while (stack.size() > 0) {

			int nodeId = stack.get(stack.size() - 1);

			stack.remove(stack.size() - 1);

			if (nodeId == NULL_COLLISION_TREE_NODE) {
				continue;
			}

			CollisionTreeNode node = m_nodes.get(nodeId);
			if (RectF.intersects(node.rect, rect)) {
				if (node.isLeaf()) {
					if (test.intersects(rect, nodeId)) {
						return true;
					}
				} else {
					stack.add(node.child1);
					stack.add(node.child2);
				}
			}
		}

		return false;

	}

}
