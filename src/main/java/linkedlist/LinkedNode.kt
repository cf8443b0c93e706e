package linkedlist

/**
 * A node of a doubly linked list; a lone node links to itself.
 */
public open class LinkedNode {
    public var next: LinkedNode = this
    public var prev: LinkedNode = this
}
