/**
 * The record of the plugin that a window uses, shown by "Инфо об окнах".
 */
public class PluginInfo {

	public String name;
	public String des;

	public PluginInfo(String name, String des) {
		this.name = name;
		this.des = des;
	}
}
