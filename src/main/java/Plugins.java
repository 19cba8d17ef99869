import java.util.Vector;

/**
 * The plugin records of the open windows: one PluginInfo a window, in window order.
 */
public class Plugins extends Vector {

	public PluginInfo[] getDes() {
		PluginInfo[] des = new PluginInfo[size()];
		copyInto(des);
		return des;
	}
}
