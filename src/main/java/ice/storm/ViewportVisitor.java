/*
 * A callback that receives one viewport per call.
 */
package ice.storm;

public interface ViewportVisitor {

	void visit(Viewport v);
}
