/*
 * Function contract that combines two untyped Object arguments into one Object result.
 */
package app.dns.reconnect;

public interface BinaryOp {
  Object apply(Object first, Object second);
}
