package com.seltaza.starring.esb.queue;

/**
 * 链表对象
 * 
 */
public class LinkedItem<E> {
  /**
   * 对象
   */
  private E obj = null;
  /**
   * 前一项
   */
  private LinkedItem<E> previous = null;
  /**
   * 后一项
   */
  private LinkedItem<E> next = null;

  /**
   * 创建Item
   * 
   * @param obj 对象
   * @param prev 前一项
   */
  public LinkedItem(E obj, LinkedItem<E> prev) {
    // A non-null prev splices this node in right after prev and repoints both neighbours. A null
    // prev leaves the node detached.
    this.obj = obj;
    this.previous = prev;

    if (prev != null) {
      if (prev.next != null) {
        prev.next.previous = this;
      }

      this.next = prev.next;
      prev.next = this;
    }
  }

  /**
   * 获得当前Item中的对象
   * 
   * @return 对象
   */
  public E getObject() {
    return obj;
  }

  /**
   * 设置当前Item中的对象
   * 
   * @param obj 对象
   */
  public void setObject(E obj) {
    this.obj = obj;
  }

  /**
   * 从链表中删除该Item
   * 
   */
  public void remove() {
    // 有前一个节点
    if (previous != null) {
      // 前一个节点的后指针指向当前节点的后一个节点
      previous.next = next;

      // 有后一个节点
      if (next != null) {
        // 设置后一个节点的前指针指向当前节点的前一节点
        next.previous = previous;
      }
    }
    // 无前一个节点
    else if (next != null) {
      // 设置后一个节点的前指针为空
      next.previous = null;
    }

    // 设置当前的前、后节点为空
    previous = null;
    // With both links cleared, the node is detached, so a second remove changes nothing.
    next = null;
  }

  /**
   * @return the previous
   */
  public LinkedItem<E> getPrevious() {
    return previous;
  }

  /**
   * @param previous the previous to set
   */
  public void setPrevious(LinkedItem<E> previous) {
    // The setters do not touch the neighbours, so the caller must keep both directions consistent.
    this.previous = previous;
  }

  /**
   * @return the next
   */
  public LinkedItem<E> getNext() {
    return next;
  }

  /**
   * @param next the next to set
   */
  public void setNext(LinkedItem<E> next) {
    this.next = next;
  }
}
